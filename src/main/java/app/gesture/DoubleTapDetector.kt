/*
 * Wraps an Android GestureDetector so that a recognized double tap stores the tap position in
 * lastX and lastY and sets state to 1. Touch events go straight through onTouchEvent to the
 * framework detector, and its return value is passed back to the caller.
 */
package app.gesture

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration

class DoubleTapDetector(
    private val context: Context,
    private val touchSlop: Int,
    private val delay: Int,
    private val listener: OnDoubleTapListener
) {
    private val detector: GestureDetector

    private var enabled: Boolean = true

    private var active: Boolean = true

    private var lastX: Float = 0f

    private var lastY: Float = 0f

    private var state: Int = 0

    /**
     * Defaults the slop to twice the device's scaled touch slop (for example, 8 becomes 16) and
     * the delay to 0.
     */
    constructor(context: Context, listener: OnDoubleTapListener) : this(context, ViewConfiguration.get(context).scaledTouchSlop * 2, 0, listener)

    init {
        detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                lastX = e.x
                lastY = e.y
                state = 1
                // Returning true marks the double tap as consumed by this detector.
                return true
            }
        })
    }

    fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event)

    companion object
}
