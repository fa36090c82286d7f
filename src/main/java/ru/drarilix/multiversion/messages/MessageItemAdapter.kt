/*
 * Binds a fixed list of MessageItem values to RecyclerView rows inflated from a layout chosen by
 * the caller. The adapter keeps the list it was given, so changes to that list reach the screen
 * only after the caller notifies the adapter. Each bind sets both icons from the enums' drawable
 * values, the body text and the object label. It also sets a click listener that hands the item
 * back to the caller.
 */
package ru.drarilix.multiversion.messages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.drarilix.multiversion.R

/**
 * Message list rows: the object type icon on the left, the status icon on the right, the message
 * text and the object (client, good or agent) it is about.
 */
class MessageItemAdapter(
    private val items: List<MessageItem>,
    private val layoutId: Int,
    private val onClick: (MessageItem) -> Unit
) : RecyclerView.Adapter<MessageItemAdapter.ViewHolder>() {

    class MessageItem(
        val id: String,
        val objectName: String,
        val body: String,
        val objectType: MessageObjectTypeEnum,
        val status: MessageStatusEnum
    )

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The layout passed as layoutId must contain all four ids; a missing view makes the holder
         * throw when it is created.
         */
        val imageLeft: ImageView = view.findViewById<ImageView>(R.id.imageLeft)!!
        val imageRight: ImageView = view.findViewById<ImageView>(R.id.imageRight)!!
        val textMessage: TextView = view.findViewById<TextView>(R.id.textMessage)!!
        val textObject: TextView = view.findViewById<TextView>(R.id.textObject)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.imageLeft.setImageResource(item.objectType.drawable)
        holder.imageRight.setImageResource(item.status.drawable)
        holder.textMessage.text = item.body
        // Without an object name the label is only the type's toString, e.g. "Type" instead of
        // "Type: name".
        holder.textObject.text = if (item.objectName.isEmpty()) item.objectType.toString()
            else item.objectType.toString() + ": " + item.objectName
        // The listener is replaced on every bind, so a recycled row always reports the item it
        // currently shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
