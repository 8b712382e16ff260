// Stand-in for the opening animation library, which no registry serves: a view over the
// activity that draws through its strategy for the interval, fades out and removes itself.
package site.gemus.openingstartanimation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup

interface DrawStrategy {
    fun draw(canvas: Canvas, fraction: Float, name: String, nameColor: Int, markColor: Int, barColor: Int)
}

class OpeningStartAnimation private constructor(context: Context, private val builder: c_2) : View(context) {
    private var fraction = 0f

    init {
        setBackgroundColor(Color.WHITE)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        builder.strategy?.draw(canvas, fraction, builder.name, builder.nameColor, builder.markColor, builder.barColor)
    }

    fun b(activity: Activity) {
        (activity.window.decorView as ViewGroup).addView(this)
        val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(builder.interval)
        animator.addUpdateListener {
            fraction = it.animatedValue as Float
            invalidate()
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                animate().alpha(0f).setDuration(builder.finishTime)
                    .withEndAction { (parent as? ViewGroup)?.removeView(this@OpeningStartAnimation) }
            }
        })
        animator.start()
    }

    class c_2(private val activity: Activity) {
        internal var interval = 0L
        internal var finishTime = 0L
        internal var nameColor = Color.BLACK
        internal var markColor = Color.BLACK
        internal var barColor = Color.BLACK
        internal var name = ""
        internal var strategy: DrawStrategy? = null

        fun b(interval: Long) = apply { this.interval = interval }
        fun a(finishTime: Long) = apply { this.finishTime = finishTime }
        fun a(color: Int) = apply { nameColor = color }
        fun b(color: Int) = apply { markColor = color }
        fun c(color: Int) = apply { barColor = color }
        fun a(name: String) = apply { this.name = name }
        fun a(strategy: DrawStrategy) = apply { this.strategy = strategy }
        fun b() = OpeningStartAnimation(activity, this)
    }
}
