/*
 * Reuses WordAdapter for a report's new words, offering its own listener type and setter names.
 */
package adapters

import android.content.Context

/** The new words of a session report, shown as [WordAdapter] shows words. */
class NewWordAdapter(context: Context) : WordAdapter(context) {

    interface OnNewWordClickListener {
        fun onNewWordClick(position: Int)
    }

    fun setOnNewWordClickListener(listener: OnNewWordClickListener) {
        // Wraps the caller's listener in an OnWordClickListener that passes each tapped position
        // on unchanged.
        setOnWordClickListener(object : OnWordClickListener {
            override fun onWordClick(position: Int) = listener.onNewWordClick(position)
        })
    }

    fun setNewWords(list: List<String>) = setWords(list)
}
