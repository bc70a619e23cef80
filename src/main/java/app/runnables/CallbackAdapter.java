/*
 * Adapts several callback interfaces to one stored position and target. invoke passes the
 * position, with target or a value read from it, to the received object as kind selects. k passes
 * the position to a SideSheetBehavior target and reports the event handled.
 */
package app.runnables;

import android.view.View;

import androidx.media3.common.K_2;
import androidx.media3.common.z_2;
import androidx.media3.exoplayer.b0_2;
import androidx.viewpager2.widget.j;
import androidx.viewpager2.widget.n_2;

import app.compat.platform.ResultHandler;

import callbacks.Consumer2;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class CallbackAdapter implements j, Consumer2, ResultHandler {

    public final int position;
    public final Object target;
    // Selects which listener call invoke() makes.
    public final int kind;

    public CallbackAdapter(int position, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.position = position;
    }

    public CallbackAdapter(int position, n_2 view) {
        kind = 0;
        this.position = position;
        target = view;
    }

    @Override
    public void invoke(Object obj) {
        // kind 1 needs a b0_2 target and every other kind a z_2 target, and obj must be a K_2; a
        // wrong type fails with ClassCastException.
        switch (kind) {
            case 1:
                K_2 session = (K_2) obj;
                b0_2 holder = (b0_2) target;
                session.F(holder.a, position);
                break;
            default:
                K_2 s = (K_2) obj;
                z_2 listener = (z_2) target;
                s.r(listener, position);
                break;
        }
    }

    @Override
    public boolean k(View view) {
        SideSheetBehavior behavior = (SideSheetBehavior) target;
        behavior.w(position);
        return true;
    }
}
