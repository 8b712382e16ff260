// Stand-in for SmartRefreshLayout, which no registry serves: hands the pull gesture and the
// indicator on to androidx SwipeRefreshLayout.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SmartRefreshLayout(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {

    fun setOnRefreshListener(listener: (SmartRefreshLayout) -> Unit) {
        setOnRefreshListener(OnRefreshListener { listener(this) })
    }

    fun finishRefresh(delayed: Int) {
        postDelayed({ isRefreshing = false }, delayed.toLong())
    }
}
