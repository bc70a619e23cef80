package androidx.compose.ui.focus

import k0.C_2
import k0.O_2
import k0.X_2
import k0.Z_2
import k0.a0_2

/**
 * Modifier node that keeps the focus state of a focus target.
 */
internal class FocusTargetModifierNode :
    U.g_2.c_2(),
    Z_2,
    j0.h_2 {
    /**
     * Starts Inactive; only M() and d0() change this value.
     */
    private var focusState: X.i_2 = X.i_2.Inactive

    /** Clears focus if this node holds it, otherwise notifies the focus event nodes above it. */
    override fun M() {
        // Active or Captured asks the focus owner to clear focus; ActiveParent notifies the event
        // nodes first and then drops to Inactive.
        when (Z()) {
            X.i_2.Active,
            X.i_2.Captured -> k0.i_2.i(this).getFocusOwner().m(true)
            X.i_2.ActiveParent -> {
                // notify the hierarchy
                c0()
                // de-activate
                focusState = X.i_2.Inactive
            }
            X.i_2.Inactive -> {
                // notify the hierarchy
                c0()
            }
        }
    }

    /**
     * Collects the focus properties of the ancestors, stopping at the nearest focus target.
     */
    fun X(): f_2 {
        val properties = g_2()
        // The 1024 bit marks a focus target and ends the walk, so only properties between this
        // node and the nearest target above it are collected.
        val mask = X_2.a(2048) or X_2.a(1024)
        check(s().J())
        var node: U.g_2.c_2? = s().H()
        var layoutNode: C_2? = k0.i_2.h(this)
        while (layoutNode != null) {
            // Layout nodes whose B() bits share nothing with the mask are skipped whole.
            if ((layoutNode.d0().l().B() and mask) != 0) {
                while (node != null) {
                    if ((node.F() and mask) != 0) {
                        if ((X_2.a(1024) and node.F()) != 0) {
                            return properties
                        }
                        // Every other matching node must be an X.f_2, or check throws
                        // IllegalStateException.
                        check(node is X.f_2)
                        node.y(properties)
                    }
                    node = node.H()
                }
            }
            // continue with the tail of the parent layout node
            layoutNode = layoutNode.g0()
            // The walk resumes at the parent layout node's o() node, going upward.
            node = layoutNode?.d0()?.o()
        }
        return properties
    }

    fun Y(): i0.c_2? {
        android.support.v4.media.session.b_2.a(a(i0.d_2.a()))
        return null
    }

    fun Z(): X.h_2 {
        return focusState
    }

    fun a0(): X.i_2 {
        return focusState
    }

    /**
     * Clears focus if this node is focused but its focus properties no longer allow focus.
     */
    fun b0() {
        when (Z()) {
            X.i_2.Active,
            X.i_2.Captured -> {
                // Only the a0_2.a block assigns this; the read below throws if that block has not
                // run.
                lateinit var focusProperties: f_2
                a0_2.a(this) { focusProperties = X() }
                // If you are not allowed to focus this child, you can't be focused.
                if (!focusProperties.h()) k0.i_2.i(this).getFocusOwner().m(true)
            }
            // A node that is not focused itself has nothing to clear.
            X.i_2.ActiveParent -> return
            X.i_2.Inactive -> return
        }
    }

    /**
     * Passes the focus event nodes above this node to the focus owner, skipping focus targets.
     */
    fun c0() {
        val mask = X_2.a(4096) or X_2.a(1024)
        check(s().J())
        var node: U.g_2.c_2? = s().H()
        var layoutNode: C_2? = k0.i_2.h(this)
        while (layoutNode != null) {
            if ((layoutNode.d0().l().B() and mask) != 0) {
                while (node != null) {
                    // Unlike X(), the walk does not stop at focus targets; it only leaves them
                    // out.
                    if ((node.F() and mask) != 0 && (X_2.a(1024) and node.F()) == 0) {
                        check(node is X.a_2)
                        k0.i_2.i(this).getFocusOwner().e(node)
                    }
                    node = node.H()
                }
            }
            // continue with the tail of the parent layout node
            layoutNode = layoutNode.g0()
            node = layoutNode?.d0()?.o()
        }
    }

    fun d0(state: X.i_2) {
        focusState = state
    }

    /**
     * Re-checks the focus state and refreshes the focus event nodes if it changed.
     */
    override fun u() {
        val previousState = Z()
        b0()
        // The event nodes are refreshed only when b0() actually changed the state.
        if (previousState != Z()) {
            X.b_2.b(this)
        }
    }

    object FocusTargetModifierElement : O_2<FocusTargetModifierNode>() {
        override fun a(): FocusTargetModifierNode {
            return FocusTargetModifierNode()
        }

        override fun c(node: FocusTargetModifierNode): FocusTargetModifierNode {
            return node
        }

        override fun equals(other: Any?): Boolean {
            // All uses share this singleton, so identity equality and a constant hash make every
            // instance match and c() keeps the node as is.
            return other === this
        }

        override fun hashCode(): Int {
            return 1739042953
        }
    }
}
