/*
 * Supplies edge-specific geometry for a scroll-hide delegate. The edge value picks whether the
 * view leaves by the bottom (0), the left (1) or, for any other value, the right. Each override
 * switches on that same value, so size, reported edge and slide direction always match.
 */
package app.ui;

import common.ScrollHideDelegate;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

public final class EdgeMarginHelper extends ScrollHideDelegate {
    public final int edge;

    public EdgeMarginHelper(int edge) {
        super();
        this.edge = edge;
    }

    @Override // common.ScrollHideDelegate
    public final int getSizeWithMargin(View childView, ViewGroup.MarginLayoutParams layoutParams) {
        switch (edge) {
            case 0:
                // Travel counts only the margin on the exit side, e.g. height 56 plus bottomMargin
                // 8 gives 64.
                return childView.getMeasuredHeight() + layoutParams.bottomMargin;
            case 1:
                return childView.getMeasuredWidth() + layoutParams.leftMargin;
            default:
                return childView.getMeasuredWidth() + layoutParams.rightMargin;
        }
    }

    @Override // common.ScrollHideDelegate
    public final int getEdge() {
        switch (edge) {
            case 0:
                // Uses its own numbering: edge 0 reports 1, edge 1 reports 2, and any other edge
                // reports 0.
                return 1;
            case 1:
                return 2;
            default:
                return 0;
        }
    }

    @Override // common.ScrollHideDelegate
    public final ViewPropertyAnimator createTranslationAnimator(int targetValue, View view) {
        switch (edge) {
            case 0:
                return view.animate().translationY(targetValue);
            case 1:
                // The left edge negates the target, so the view slides toward negative x.
                return view.animate().translationX(-targetValue);
            default:
                return view.animate().translationX(targetValue);
        }
    }
}
