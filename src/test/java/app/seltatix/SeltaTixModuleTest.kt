/*
 * Tests the DarmasirOverlay module through a new ModuleHost for each test. Robolectric's
 * ShadowSettings decides the overlay permission, and ShadowWindowManagerImpl's view list shows the
 * window. Helpers find the single overlay window, read the card's three texts and drag across it
 * as a user would. They also reach the accept and close buttons by child index, so those indexes
 * are part of the card's expected layout.
 */
package app.seltatix

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import app.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class SeltaTixModuleTest {
    private val app = ModuleHost()
    private val windowManager = app.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Of these four entries, only the first and last are usable offers. The string is not a map,
     * and the third has a blank tripId. " t1 " is reported as "t1", and the top-level title fills
     * in for the first offer, which has none.
     */
    private val twoOffers = mapOf(
        "title" to "Shared title",
        "offers" to listOf(
            mapOf("tripId" to " t1 ", "listingId" to "l1", "body" to "First"),
            "not a map",
            mapOf("tripId" to " ", "listingId" to "l9"),
            mapOf("tripId" to "t2", "listingId" to "l2", "title" to "Second title", "body" to "Second")
        )
    )

    private fun overlay(name: String, vararg args: Any?) = app.callAsync("DarmasirOverlay", name, *args)

    /**
     * The window manager's added views; empty means no overlay is shown.
     */
    private fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views

    /**
     * The card is the first child of the single window's root; this fails when there is no window
     * or more than one.
     */
    private fun card() = (windows().single() as ViewGroup).getChildAt(0) as ViewGroup

    /**
     * Title, body and position hint, in child order.
     */
    private fun texts() = (0..2).map { (card().getChildAt(it) as TextView).text.toString() }

    private fun swipe(dx: Float) {
        // Timestamps come from the current uptime so the drag reads as a fresh gesture.
        val time = SystemClock.uptimeMillis()
        card().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200f, 50f, 0))
        // Only the horizontal distance changes, over 100 ms; a negative dx moves to the next offer
        // and a positive one to the previous.
        card().dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 200f + dx, 50f, 0))
    }

    @Test
    fun canDrawOverlaysAndOpenOverlaySettings() {
        assertEquals(false, overlay("canDrawOverlays"))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, overlay("canDrawOverlays"))

        assertEquals(mapOf("ok" to true), overlay("openOverlaySettings"))
        val started = shadowOf(app.context).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.action)
        assertEquals("package:${app.context.packageName}", started.dataString)
        // The settings screen is started from the application context, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun showNeedsThePermissionAndAnOfferWithIds() {
        // Without the permission, show fails before the offers are looked at, and no window is
        // added.
        assertEquals(mapOf("ok" to false, "error" to "permission_denied"), overlay("showSeltaTixOverlay", twoOffers))
        assertEquals(emptyList<View>(), windows())

        ShadowSettings.setCanDrawOverlays(true)
        // No offer qualifies. The listed offer has no listingId, and the top-level listingId is
        // empty, so the top-level tripId alone is not enough.
        val noIds = mapOf("offers" to listOf(mapOf("tripId" to "t1")), "tripId" to "t0", "listingId" to "")
        assertEquals(mapOf("ok" to false, "error" to "offers_required"), overlay("showSeltaTixOverlay", noIds))
        assertEquals(emptyList<View>(), windows())
        assertEquals(false, overlay("isSeltaTixOverlayVisible"))
    }

    @Test
    fun showPutsTheFirstOfferInOneWindowAtTheBottomAndShowingAgainReplacesTheOffers() {
        ShadowSettings.setCanDrawOverlays(true)
        // count 2 shows that two of the four entries survived filtering.
        assertEquals(mapOf("ok" to true, "index" to 0, "count" to 2), overlay("showSeltaTixOverlay", twoOffers))
        val window = windows().single()
        val params = window.layoutParams as WindowManager.LayoutParams
        assertEquals(Gravity.BOTTOM, params.gravity)
        // The window is anchored to the bottom and never takes focus.
        assertTrue(params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0)
        // The hint shows position 1 of 2.
        assertEquals(listOf("Shared title", "First", "پیشنهاد 1 از 2 — برای بعدی بکشید"), texts())
        assertEquals(true, overlay("isSeltaTixOverlayVisible"))

        // Moving to offer 2 first shows that showing again resets the index to 0.
        swipe(-100f)
        // "x" is not a map, so the top-level ids and body form the only offer.
        val single = mapOf("offers" to listOf("x"), "tripId" to "t3", "listingId" to "l3", "body" to "Only")
        assertEquals(mapOf("ok" to true, "index" to 0, "count" to 1), overlay("showSeltaTixOverlay", single))
        // The window already shown is reused rather than a second one being added.
        assertSame(window, windows().single())
        // With no title anywhere, the default title shows, and a single offer has its own hint.
        assertEquals(listOf("درخواست سفر جدید", "Only", "پیشنهاد سفر بعدی"), texts())
    }

    @Test
    fun swipingMovesBetweenOffersWrappingAroundAndASingleOfferStays() {
        ShadowSettings.setCanDrawOverlays(true)
        overlay("showSeltaTixOverlay", twoOffers)
        // A 40 px drag is below the swipe distance, so no offer change and no event.
        swipe(-40f)
        assertEquals(emptyList<Any>(), app.events)
        swipe(-100f)
        assertEquals("Second title", texts()[0])
        // From the last offer, a left swipe wraps to the first, and the right swipe after it wraps
        // back to the last.
        swipe(-100f)
        assertEquals("Shared title", texts()[0])
        swipe(100f)
        assertEquals("Second title", texts()[0])
        // Expected onOfferChange body; the listing id is the trip id with t replaced by l (t2 to
        // l2).
        val change = { index: Int, trip: String -> "onOfferChange" to mapOf("index" to index, "count" to 2, "tripId" to trip, "listingId" to trip.replace('t', 'l')) }
        assertEquals(listOf(change(1, "t2"), change(0, "t1"), change(1, "t2")), app.events)

        // A single offer built from the top-level ids: swipes either way change nothing and send
        // no event, so the count stays at 3.
        overlay("showSeltaTixOverlay", mapOf("tripId" to "t3", "listingId" to "l3"))
        swipe(-100f)
        swipe(100f)
        assertEquals(3, app.events.size)
    }

    @Test
    fun acceptAndCloseSendTheirEventsAndRemoveTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        overlay("showSeltaTixOverlay", twoOffers)
        swipe(-100f)
        (card().getChildAt(3) as Button).performClick()
        // Accept reports the offer on screen (index 1 after the swipe), not the first offer, and
        // removes the window.
        assertEquals("onAccept" to mapOf("tripId" to "t2", "listingId" to "l2", "index" to 1, "count" to 2), app.events.last())
        assertEquals(emptyList<View>(), windows())

        overlay("showSeltaTixOverlay", twoOffers)
        // Child 4 is the close control; it sends onDismiss with reason close and removes the
        // window.
        card().getChildAt(4).performClick()
        assertEquals("onDismiss" to mapOf("reason" to "close"), app.events.last())
        assertEquals(emptyList<View>(), windows())
    }

    @Test
    fun dismissAndModuleDestroyRemoveTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        overlay("showSeltaTixOverlay", twoOffers)
        // Dismiss removes the window at once, and visibility then reads false.
        assertEquals(mapOf("ok" to true), overlay("dismissSeltaTixOverlay"))
        assertEquals(emptyList<View>(), windows())
        assertEquals(false, overlay("isSeltaTixOverlayVisible"))

        overlay("showSeltaTixOverlay", twoOffers)
        // Destroying the module also removes a window that is still shown.
        app.host.destroy()
        assertEquals(emptyList<View>(), windows())
    }
}
