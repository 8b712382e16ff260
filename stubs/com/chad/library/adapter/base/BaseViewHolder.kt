// Stand-in for BaseRecyclerViewAdapterHelper's view holder: sets row texts and passes child
// clicks to the adapter's listener with the row's position.
package com.chad.library.adapter.base

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun setText(viewId: Int, value: CharSequence?): BaseViewHolder {
        itemView.findViewById<TextView>(viewId).text = value
        return this
    }

    fun addOnClickListener(viewId: Int): BaseViewHolder {
        itemView.findViewById<View>(viewId).setOnClickListener { view ->
            (bindingAdapter as? BaseQuickAdapter<*, *>)?.let {
                it.childClickListener?.onItemChildClick(it, view, bindingAdapterPosition)
            }
        }
        return this
    }
}
