package app.runnables;

import android.view.View;

import androidx.recyclerview.widget.a0_2;

/**
 * Adds no state or behaviour; it only hands the view to a0_2.
 */
public final class SimpleViewHolder extends a0_2 {
    public static final int DEFAULT_VIEW_TYPE = 0;

    public SimpleViewHolder(View view) {
        super(view);
    }
}
