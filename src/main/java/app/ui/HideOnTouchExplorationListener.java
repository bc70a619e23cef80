/*
 * Responds when touch exploration is switched on by calling a method of a Material hide-on-scroll
 * behavior with the stored view. Kind 0 uses the bottom-view behavior and any other kind the
 * general one. The call happens only when exploration becomes enabled and the behavior's j field
 * equals 1; disabling does nothing.
 */
package app.ui;

import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.behavior.HideViewOnScrollBehavior;

public final class HideOnTouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final int kind;
    public final CoordinatorLayout.Behavior behavior;
    public final View view;

    public HideOnTouchExplorationListener(CoordinatorLayout.Behavior behavior, View view, int kind) {
        this.kind = kind;
        this.behavior = behavior;
        this.view = view;
    }

    @Override // android.view.accessibility.AccessibilityManager.TouchExplorationStateChangeListener
    public final void onTouchExplorationStateChanged(boolean enabled) {
        switch (this.kind) {
            case 0:
                // For kind 0 the behavior must be a HideBottomViewOnScrollBehavior, or the cast
                // fails when the state changes.
                HideBottomViewOnScrollBehavior hideBottomViewOnScrollBehavior = (HideBottomViewOnScrollBehavior) this.behavior;
                if (enabled && hideBottomViewOnScrollBehavior.j == 1) {
                    hideBottomViewOnScrollBehavior.w(this.view);
                    return;
                }
                return;
            default:
                // For any other kind the behavior must be a HideViewOnScrollBehavior; w and x are
                // separate methods of the two classes.
                HideViewOnScrollBehavior hideViewOnScrollBehavior = (HideViewOnScrollBehavior) this.behavior;
                if (enabled && hideViewOnScrollBehavior.j == 1) {
                    hideViewOnScrollBehavior.x(this.view);
                    return;
                }
                return;
        }
    }
}
