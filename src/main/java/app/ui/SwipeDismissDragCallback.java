/*
 * Supplies the drag callbacks for a SwipeDismissBehavior. At capture it records the pointer and
 * the child's left edge. While dragging it clamps the left edge by the behavior's direction, keeps
 * top fixed and fades the child by distance. On release it picks a dismiss or return target and
 * posts a SettleRunnable. capturedPointer and originalLeft are written at capture and read by the
 * later callbacks, so capture must come first.
 */
package app.ui;

import swipe.SettleRunnable;

import android.view.View;
import android.view.ViewParent;

import com.bumptech.glide.d_2;
import com.google.android.material.behavior.SwipeDismissBehavior;

public final class SwipeDismissDragCallback extends d_2 {
    public final SwipeDismissBehavior behavior;
    /**
     * -1 means no pointer is held, and T then accepts any pointer.
     */
    public int capturedPointer = -1;
    public int originalLeft;

    public SwipeDismissDragCallback(SwipeDismissBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public final int y(View view) {
        return view.getWidth();
    }

    @Override
    public final void I(int pointerId, View child) {
        this.capturedPointer = pointerId;
        this.originalLeft = child.getLeft();
        ViewParent parent = child.getParent();
        if (parent != null) {
            // The behavior's c flag is true only while requestDisallowInterceptTouchEvent runs on
            // the parent and is cleared right after.
            this.behavior.c = true;
            parent.requestDisallowInterceptTouchEvent(true);
            this.behavior.c = false;
        }
    }

    @Override
    public final void J(int i2) {
    }

    @Override
    public final void K(View child, int left, int dy) {
        // Fade thresholds are fractions e and f of the width, e.g. width 200, e 0.1 and f 0.6 give
        // 20 and 120, so a 70 px drag yields alpha 1 - (70 - 20) / 100 = 0.5.
        float startAlphaDistance = child.getWidth() * this.behavior.e;
        float endAlphaDistance = child.getWidth() * this.behavior.f;
        float absDx = Math.abs(left - this.originalLeft);
        if (absDx <= startAlphaDistance) {
            child.setAlpha(1.0f);
        } else if (absDx >= endAlphaDistance) {
            child.setAlpha(0.0f);
        } else {
            child.setAlpha(Math.min(Math.max(0.0f, 1.0f - ((absDx - startAlphaDistance) / (endAlphaDistance - startAlphaDistance))), 1.0f));
        }
    }

    @Override
    public final void L(float xVelocity, float yVelocity, View child) {
        int targetLeft;
        boolean shouldDismiss = false;
        this.capturedPointer = -1;
        int childWidth = child.getWidth();
        // A fling decides by direction mode alone: 2 dismisses for any nonzero velocity, 0 needs
        // velocity toward the layout end, 1 toward the layout start, with RTL flipping the sign;
        // other modes never dismiss on a fling.
        if (xVelocity != 0.0f) {
            boolean isRtl = child.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int direction = this.behavior.d;
            if (direction == 2) {
                shouldDismiss = true;
            } else if (direction == 0) {
                shouldDismiss = isRtl ? xVelocity < 0.0f : xVelocity > 0.0f;
            } else if (direction == 1) {
                shouldDismiss = isRtl ? xVelocity > 0.0f : xVelocity < 0.0f;
            }
        } else {
            int dragDistance = child.getLeft() - this.originalLeft;
            // With no velocity the drag must cover half the width, e.g. width 300 needs an offset
            // of at least 150 either way.
            int dismissThreshold = Math.round(child.getWidth() * 0.5f);
            shouldDismiss = Math.abs(dragDistance) >= dismissThreshold;
        }
        if (shouldDismiss) {
            // The side comes from a negative velocity or a leftward position, and the target lies
            // one full width from the start, e.g. originalLeft 0 and width 300 give -300 or 300.
            if (xVelocity < 0.0f || child.getLeft() < this.originalLeft) {
                targetLeft = this.originalLeft - childWidth;
            } else {
                targetLeft = this.originalLeft + childWidth;
            }
        } else {
            targetLeft = this.originalLeft;
        }
        // SettleRunnable is posted when a.q returns true for the target, or for a dismissal
        // already at its target, so that the dismissal is still reported.
        if (this.behavior.a.q(targetLeft, child.getTop()) || shouldDismiss) {
            child.postOnAnimation(new SettleRunnable(this.behavior, child, shouldDismiss));
        }
    }

    @Override
    public final boolean T(int pointerId, View child) {
        int captured = this.capturedPointer;
        // A pointer may capture only when none is held or it is the one already held, and the
        // behavior must also accept the child.
        return (captured == -1 || captured == pointerId) && this.behavior.w(child);
    }

    @Override
    public final int g(int left, View child) {
        int minDragLeft;
        int maxDragRight;
        boolean isRtl = child.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int direction = this.behavior.d;
        // The left edge may move one width toward the dismiss side only: mode 0 toward the end,
        // mode 1 toward the start, any other mode both ways; e.g. LTR mode 0, originalLeft 0 and
        // width 300 clamp a request of -40 to 0.
        if (direction == 0) {
            if (isRtl) {
                minDragLeft = this.originalLeft - child.getWidth();
                maxDragRight = this.originalLeft;
            } else {
                minDragLeft = this.originalLeft;
                maxDragRight = child.getWidth() + this.originalLeft;
            }
        } else if (direction == 1) {
            if (isRtl) {
                minDragLeft = this.originalLeft;
                maxDragRight = child.getWidth() + this.originalLeft;
            } else {
                minDragLeft = this.originalLeft - child.getWidth();
                maxDragRight = this.originalLeft;
            }
        } else {
            minDragLeft = this.originalLeft - child.getWidth();
            maxDragRight = this.originalLeft + child.getWidth();
        }
        return Math.min(Math.max(minDragLeft, left), maxDragRight);
    }

    @Override
    public final int h(int top, View child) {
        // Returning the current top keeps the child from moving vertically.
        return child.getTop();
    }
}
