/*
 * Walks a Compose tooling group tree and turns each group into a sequence of node info. Layout
 * node groups become nodes that carry their bounds, modifiers and children. Composition contexts
 * found in a group's data become further entries, and hosted ViewGroups become Android view
 * entries. Child groups are handed to mapper objects along with the current name. SubcomposeLayout
 * and AndroidView groups are folded so that their subcompositions or views hang under the single
 * layout node they produce.
 */
package com.uxcam.internals.screenaction

import android.view.ViewGroup
import androidx.compose.ui.node.Ref
import androidx.compose.ui.tooling.data.CallGroup
import androidx.compose.ui.tooling.data.Group
import androidx.compose.ui.tooling.data.NodeGroup
import kotlin.sequences.Sequence

/**
 * Collects node info (layout nodes, subcompositions and hosted Android views)
 * from a Compose tooling [Group].
 */
internal abstract class ComposeScreenActionCollector {

    companion object {

        /**
         * Read through a getter on each access, so it follows the holder's current value and is
         * null when no cache exists.
         */
        private val cache get() = ComposeCacheHolder.cache

        @JvmStatic
        fun collectElements(group: Group, parentName: String): Sequence<ComposeNodeInfo> {
            // A non-blank parent name wins over the group's own name: parent "Card" keeps "Card",
            // while parent "" with group "Button" gives "Button". A null group name becomes "".
            val currentName = (if (parentName.isBlank()) group.name else parentName) ?: ""
            // 1. Initialize compositionContexts with a safe fallback
            val compositionContexts = cache?.let { group.data.asSequence().filter(ExpectedClassMatcher(it)).mapNotNull(CacheEntryMapper) } ?: emptySequence()

            // 2. Map the entries of each context to node info
            val contexts = compositionContexts
                .flatMap(ComposeRootContextProvider)
                .map(GroupSequenceBuilder(group, currentName))


            // extract all Android Views
            val views = group.data
                .mapNotNull { (it as? Ref<*>)?.value as? ViewGroup }
                .map { AndroidViewInfo(it) }

            // Composition context entries come first, then hosted views.
            val contextsAndViews = contexts + views

            // CASE 1: SUBCOMPOSITION FLATTENING
            if (group.name == "SubcomposeLayout") {
                val rawChildren = group.children.asSequence()
                    .flatMap(SubcomposeChildMapper(currentName))
                    .plus(contextsAndViews)

                // partition consumes the whole lazy sequence here.
                val (subcompositions, others) = rawChildren.partition { it is SubcompositionInfo }

                if (subcompositions.isNotEmpty() && others.size == 1) {
                    val single = others.single()
                    // The fold applies only for exactly one other entry that is a childless layout
                    // node. Two subcompositions plus a node named "Box" yield Box holding both,
                    // renamed "<subcomposition of Box>". Otherwise control falls through and the
                    // default mapping below maps the children again.
                    if (single is LayoutNodeInfo && single.children.none()) {
                        val newName = "<subcomposition of ${single.name}>"
                        return sequenceOf(
                            single.copy(
                                children = subcompositions.asSequence().map { (it as SubcompositionInfo).copy(name = newName) }
                            )
                        )
                    }
                }
            }

            if (group.name == "AndroidView" && group is CallGroup) {
                val rawChildren = group.children.asSequence()
                    .flatMap(AndroidViewChildMapper(currentName))
                    .plus(contextsAndViews)

                val (androidViews, others) = rawChildren.partition { it is AndroidViewInfo }

                if (androidViews.isNotEmpty() && others.size == 1) {
                    val single = others.single()
                    // Unlike the subcomposition case, the node's existing children are kept and
                    // the views are appended after them.
                    if (single is LayoutNodeInfo) {
                        return sequenceOf(
                            single.copy(
                                children = single.children + androidViews
                            )
                        )
                    }
                }
            }

            // CASE 2: DEFAULT MAPPING
            if (group !is NodeGroup) {
                // Non-node groups emit no entry of their own, so their children are flattened into
                // the parent's level.
                val kids = group
                    .children.asSequence().flatMap(ChildGroupMapper(currentName))

                return kids
                    .plus(contextsAndViews)
            } else {
                val kids = group
                    .children
                    .asSequence()
                    .flatMap(NodeChildMapper)

                // A node group yields exactly one layout node built from its box and modifiers.
                return sequenceOf(
                    LayoutNodeInfo(
                        currentName,
                        group.box,
                        group.modifierInfo.map { it.modifier },
                        kids + contextsAndViews
                    )
                )
            }
        }
    }
}
