/*
 * Feeds a DoubleTapDetector down and up pairs at chosen times and checks which events it consumes.
 */
package app.gesture

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DoubleTapDetectorTest {
    /**
     * One tap is a down at `at` and an up 50 ms later at the same point, returned as the
     * detector's results for both.
     */
    private fun tap(detector: DoubleTapDetector, at: Long) = listOf(
        detector.onTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100f, 100f, 0)),
        detector.onTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100f, 100f, 0))
    )

    @Test
    fun twoCloseTapsAreADoubleTapAndFarApartTapsAreNot() {
        val detector = DoubleTapDetector(RuntimeEnvironment.getApplication(), object : OnDoubleTapListener {})
        assertEquals(listOf(false, false), tap(detector, 1000))
        // This down comes 100 ms after the previous up, so it is consumed as a double tap; the up
        // is not.
        assertEquals(listOf(true, false), tap(detector, 1150))
        // 3950 ms after the last up, this tap starts over.
        assertEquals(listOf(false, false), tap(detector, 5000))
        // A tap 1950 ms after a single tap is still not a double tap.
        assertEquals(listOf(false, false), tap(detector, 7000))
    }
}
