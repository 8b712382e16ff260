/*
 * Draws one opening-animation frame scaled to the canvas width: the circle's radius and the bar's
 * length grow with fraction, and the name stays centred.
 */
package opening.anim.draw

import android.graphics.Canvas
import android.graphics.Paint
import site.gemus.openingstartanimation.DrawStrategy

/**
 * 启动动画：中间一个圆点、应用名，下方随进度伸长的横条。
 */
class OpeningDrawStrategy : DrawStrategy {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    override fun draw(canvas: Canvas, fraction: Float, name: String, nameColor: Int, markColor: Int, barColor: Int) {
        val x = canvas.width / 2f
        val y = canvas.height / 2f
        // Width 1200 gives size 100, so at fraction 0.5 the circle's radius is 50 and the bar runs
        // from x-300 to x.
        val size = canvas.width / 12f
        paint.color = markColor
        canvas.drawCircle(x, y - 2 * size, size * fraction, paint)
        paint.color = nameColor
        paint.textSize = size
        canvas.drawText(name, x, y, paint)
        paint.color = barColor
        canvas.drawRect(x - 3 * size, y + size / 2, x - 3 * size + 6 * size * fraction, y + size * 0.6f, paint)
    }
}
