/*
 * Draws a timeline bar with one vertical line per distinct local minute of the day in which an
 * event occurred. `setEvents` turns timestamps into minute-of-day values and redraws, and `onDraw`
 * maps each value across the view's width.
 */
package ro.alrezo.wificamlocal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.util.Calendar

class TimelineEventView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFC107.toInt() }
    private var minutes: List<Int> = emptyList()

    fun setEvents(timestamps: List<Long>) {
        val cal = Calendar.getInstance()
        minutes = timestamps.map {
            cal.timeInMillis = it
            cal[Calendar.HOUR_OF_DAY] * 60 + cal[Calendar.MINUTE]
        }.distinct().sorted()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.strokeWidth = 4f
        minutes.forEach { minute ->
            val x = width * (minute / 1439f)
            canvas.drawLine(x, 0f, x, height.toFloat(), paint)
        }
    }
}
