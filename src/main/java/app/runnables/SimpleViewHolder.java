package app.runnables;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds no state or behaviour; it only hands the view to RecyclerView.ViewHolder.
 */
public final class SimpleViewHolder extends RecyclerView.ViewHolder {
    public static final int DEFAULT_VIEW_TYPE = 0;

    public SimpleViewHolder(View view) {
        super(view);
    }
}
