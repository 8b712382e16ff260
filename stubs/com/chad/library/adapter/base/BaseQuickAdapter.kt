// Stand-in for BaseRecyclerViewAdapterHelper, which no registry serves: a RecyclerView adapter
// with only the members this app calls.
package com.chad.library.adapter.base

import android.animation.ObjectAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(private val layoutResId: Int) : RecyclerView.Adapter<K>() {
    var data: List<T> = ArrayList()
    private var emptyView: View? = null
    private var animation = 0
    internal var childClickListener: OnItemChildClickListener? = null

    protected abstract fun convert(helper: K, item: T)

    fun setNewData(data: List<T>) {
        this.data = data
        notifyDataSetChanged()
    }

    fun setEmptyView(emptyView: View) {
        this.emptyView = emptyView
        notifyDataSetChanged()
    }

    fun openLoadAnimation(animation: Int) {
        this.animation = animation
    }

    fun setOnItemChildClickListener(listener: OnItemChildClickListener) {
        childClickListener = listener
    }

    private fun showsEmpty() = data.isEmpty() && emptyView != null

    override fun getItemCount() = if (showsEmpty()) 1 else data.size

    override fun getItemViewType(position: Int) = if (showsEmpty()) EMPTY_VIEW else 0

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        val view = if (viewType == EMPTY_VIEW) {
            // The empty view itself becomes the row; the library wraps it in a FrameLayout.
            emptyView!!.also { (it.parent as? ViewGroup)?.removeView(it) }
        } else {
            LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
        }
        return BaseViewHolder(view) as K
    }

    override fun onBindViewHolder(holder: K, position: Int) {
        if (holder.itemViewType == EMPTY_VIEW) return
        convert(holder, data[position])
        if (animation == ALPHAIN) {
            // Fades in on every bind, unlike the library, which animates on attach and by default
            // only once.
            ObjectAnimator.ofFloat(holder.itemView, "alpha", 0f, 1f).setDuration(300).start()
        }
    }

    fun interface OnItemChildClickListener {
        fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    companion object {
        const val ALPHAIN = 0x00000001
        private const val EMPTY_VIEW = 0x00000555
    }
}
