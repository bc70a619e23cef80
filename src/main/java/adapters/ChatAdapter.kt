/*
 * Renders a conversation from a list that setItems replaces whole. The adapter keeps the list
 * reference it is given and redraws everything on each call. Each bind places the message by
 * item.isSent and colours it to match.
 */
package adapters

import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralvenix.R
import com.ralvenix.databinding.ItemChatBinding
import com.ralvenix.objects.ChatRes

/** The messages of an AI conversation: the learner's on the right, the AI's on the left. */
class ChatAdapter : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    private var items: List<ChatRes> = emptyList()

    class ViewHolder(val binding: ItemChatBinding) : RecyclerView.ViewHolder(binding.root)

    fun setItems(list: List<ChatRes>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemChatBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val message = holder.binding.tvMessage
        message.text = item.message
        (message.layoutParams as FrameLayout.LayoutParams).gravity = if (item.isSent) Gravity.END else Gravity.START
        // Gravity and colour are both set on every bind, so a recycled row never keeps the
        // previous message's side or colour. isSent true puts the message at the end edge.
        message.setBackgroundColor(
            ContextCompat.getColor(message.context, if (item.isSent) R.color.chat_sent else R.color.chat_received)
        )
    }

    override fun getItemCount() = items.size
}
