/*
 * Runs one of several actions on a Choreographer frame, chosen by mode and acting on payload. Mode
 * 0 posts a DispatchRunnable to a view, mode 1 runs payload as a Runnable, and mode 2 schedules a
 * delayed main-thread task with a Context. Any other mode passes the frame time to a
 * ReactChoreographer.
 */
package app.runnables;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import androidx.profileinstaller.ProfileInstallerInitializer;
import androidx.viewpager2.widget.n_2;

import com.facebook.react.modules.core.ReactChoreographer;

import java.util.Random;

public final class FrameDispatcher implements Choreographer.FrameCallback {

    public final int mode;
    public final Object payload;

    /**
     * Fixes mode to 2, so each frame callback schedules the delayed task with context.
     */
    public FrameDispatcher(ProfileInstallerInitializer initializer, Context context) {
        payload = context;
        mode = 2;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        // The default label sits before case 2, but dispatch goes by value, so mode 2 still
        // reaches case 2 and default covers every mode except 0 and 2.
        switch (mode) {
            case 0:
                n_2 view = (n_2) payload;
                view.post(new DispatchRunnable(view, 0));
                android.support.v4.media.session.b_2.b = null;
                break;
            default:
                if (mode == 1) {
                    Runnable r = (Runnable) payload;
                    r.run();
                } else {
                    ReactChoreographer.a((ReactChoreographer) payload, frameTimeNanos);
                }
                break;
            case 2:
                Context context = (Context) payload;
                Handler handler = Handler.createAsync(Looper.getMainLooper());
                Random random = new Random();
                // Runs after a delay of 5 to 6 seconds.
                int delay = random.nextInt(Math.max(1000, 1));
                handler.postDelayed(new androidx.appcompat.app.n_2(context, 1), delay + 5000);
                break;
        }
    }

    public FrameDispatcher(Object payload, int mode) {
        this.mode = mode;
        this.payload = payload;
    }
}
