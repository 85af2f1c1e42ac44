/*
 * Shows a floating card over other apps that presents one or more trip offers, lets the user swipe
 * between them, and reports the user's choice back to JavaScript as events. Calls from JavaScript
 * arrive through the async functions in the module definition. These check the draw-over-apps
 * permission, parse the payload into Offer values, and then post work to the main thread to build
 * or update the window. The offer list, the current index, the window manager and the view
 * references are shared state, touched by those posted blocks and by the touch and click
 * listeners. showOverlay must run before refreshTexts can fill any text, and removeOverlayView
 * clears every view reference, so a later show builds a fresh window.
 */
package app.seltatix

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class SeltaTixModule : Module() {

    // ---------------------------------------------------------------
    // State
    // ---------------------------------------------------------------

    private var windowManager: WindowManager? = null
    /**
     * Non-null exactly while the root view is attached through windowManager. showOverlay sets it,
     * removeOverlayView clears it, and the visibility query reports on it.
     */
    private var overlayView: View? = null

    private var offers: List<Offer> = emptyList()
    /**
     * Reset to 0 whenever offers is replaced, so it stays between 0 and offers.size - 1 while the
     * list is non-empty.
     */
    private var index: Int = 0

    /**
     * parseOffers builds one only when tripId and listingId are both non-blank after trimming.
     */
    data class Offer(
        val title: String,
        val body: String,
        val tripId: String,
        val listingId: String
    )

    // UI refs
    private var titleView: TextView? = null
    private var bodyView: TextView? = null
    private var footerView: TextView? = null

    // ---------------------------------------------------------------
    // Module Definition
    // ---------------------------------------------------------------

    override fun definition() = ModuleDefinition {
        // This is the name under which JavaScript loads the module, and it differs from the class
        // name.
        Name("DarmasirOverlay")

        // sendEvent is used only with these three names. onAccept and onDismiss also close the
        // window, while onOfferChange fires on each swipe.
        Events("onAccept", "onDismiss", "onOfferChange")

        OnDestroy {
            // Detaches the window when the module is torn down.
            removeOverlayView()
        }

        // --- canDrawOverlays ---
        AsyncFunction("canDrawOverlays") {
            Settings.canDrawOverlays(contextOf())
        }

        // --- openOverlaySettings ---
        AsyncFunction("openOverlaySettings") {
            try {
                // Opens the system permission page for this app, found through the package URI.
                // NEW_TASK is needed because the context may not be an activity.
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${contextOf().packageName}")
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                contextOf().startActivity(intent)
                mapOf("ok" to true)
            } catch (e: Exception) {
                // Failures such as no handler for the intent, or no context being available, come
                // back as ok=false instead of rejecting the promise.
                mapOf("ok" to false, "error" to (e.message ?: "open_failed"))
            }
        }

        // --- showSeltaTixOverlay ---
        AsyncFunction("showSeltaTixOverlay") { payload: Map<String, Any?> ->
            if (!Settings.canDrawOverlays(contextOf())) {
                return@AsyncFunction mapOf("ok" to false, "error" to "permission_denied")
            }

            // Accepts either an offers list or a flat payload with tripId and listingId. An empty
            // result means neither form had usable ids.
            val parsed = parseOffers(payload)
            if (parsed.isEmpty()) {
                return@AsyncFunction mapOf("ok" to false, "error" to "offers_required")
            }

            val applicationContext = contextOf().applicationContext
            // Returned as is if the main-thread block has not written a result within the wait
            // below.
            var result: Map<String, Any?> = mapOf("ok" to false, "error" to "show_failed")
            val latch = CountDownLatch(1)
            // The overlay is built on the main thread; wait up to 5 s for its result.
            Handler(Looper.getMainLooper()).post {
                try {
                    offers = parsed
                    index = 0
                    // A second show while the window is attached only swaps the offers and texts.
                    // It never adds another window.
                    if (overlayView != null) {
                        refreshTexts()
                    } else {
                        showOverlay(applicationContext)
                        refreshTexts()
                    }
                    // For example, three parsed offers yield ok=true, index=0, count=3.
                    result = mapOf("ok" to true, "index" to index, "count" to offers.size)
                } catch (e: Exception) {
                    result = mapOf("ok" to false, "error" to (e.message ?: "show_failed"))
                } finally {
                    // Counted down in finally so the waiting caller is released even when building
                    // the window throws.
                    latch.countDown()
                }
            }
            // If the wait runs out, await returns false and the result read next is still the
            // default show_failed map.
            latch.await(5, TimeUnit.SECONDS)
            result
        }

        // --- dismissSeltaTixOverlay ---
        AsyncFunction("dismissSeltaTixOverlay") {
            val latch = CountDownLatch(1)
            Handler(Looper.getMainLooper()).post {
                // Runs on the main thread like every other view change. It does nothing when no
                // window is attached.
                removeOverlayView()
                latch.countDown()
            }
            latch.await(5, TimeUnit.SECONDS)
            // Reports ok=true whether or not a window was attached.
            mapOf("ok" to true)
        }

        // --- isSeltaTixOverlayVisible ---
        AsyncFunction("isSeltaTixOverlayVisible") {
            overlayView != null
        }
    }

    // ---------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------

    private fun contextOf(): Context =
        appContext.reactContext ?: appContext.currentActivity ?: throw IllegalStateException("context_unavailable")

    /**
     * Converts dp to pixels with the display metrics and truncates the fraction. For example, 12
     * dp at density 2.625 gives 31.5, which becomes 31.
     */
    private fun toPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, contextOf().resources.displayMetrics).toInt()

    /**
     * Reads the offers list first and silently drops items that are not maps or lack either id.
     * Only when that list is missing or yields nothing does it build a single offer from the
     * top-level tripId and listingId.
     */
    private fun parseOffers(payload: Map<String, Any?>): List<Offer> {
        val raw = payload["offers"]
        if (raw is List<*>) {
            val list = raw.mapNotNull { item ->
                val map = item as? Map<*, *> ?: return@mapNotNull null
                val tripId = map["tripId"]?.toString()?.trim().orEmpty()
                val listingId = map["listingId"]?.toString()?.trim().orEmpty()
                if (tripId.isEmpty() || listingId.isEmpty()) return@mapNotNull null
                // The title falls back from the item to the top-level payload title and then to a
                // fixed default. The body falls back to an empty string.
                Offer(
                    title = map["title"]?.toString() ?: payload["title"]?.toString() ?: "درخواست سفر جدید",
                    body = map["body"]?.toString() ?: "",
                    tripId = tripId,
                    listingId = listingId
                )
            }
            // For example, [{tripId:" 7"}, {tripId:"8", listingId:"3"}] keeps only the second
            // item, because the first has no listingId.
            if (list.isNotEmpty()) return list
        }

        val tripId = payload["tripId"]?.toString()?.trim().orEmpty()
        val listingId = payload["listingId"]?.toString()?.trim().orEmpty()
        if (tripId.isEmpty() || listingId.isEmpty()) return emptyList()
        return listOf(
            Offer(
                title = payload["title"]?.toString() ?: "درخواست سفر جدید",
                body = payload["body"]?.toString() ?: "",
                tripId = tripId,
                listingId = listingId
            )
        )
    }

    /**
     * Does nothing if index is out of range. The view references are null until showOverlay runs,
     * so an earlier call changes no text.
     */
    private fun refreshTexts() {
        val offer = offers.getOrNull(index) ?: return
        titleView?.text = offer.title
        bodyView?.text = offer.body
        // With several offers the footer shows a 1-based position plus a swipe hint (index 1 of 3
        // reads 2 of 3). A single offer gets a fixed line instead.
        footerView?.text = if (offers.size > 1) {
            "پیشنهاد ${index + 1} از ${offers.size} — برای بعدی بکشید"
        } else {
            "پیشنهاد سفر بعدی"
        }
    }

    /**
     * Sent only after a swipe changes the index. It is not sent for the first offer on show.
     */
    private fun sendOfferChangeEvent() {
        val offer = offers.getOrNull(index) ?: return
        sendEvent("onOfferChange", mapOf(
            "index" to index,
            "count" to offers.size,
            "tripId" to offer.tripId,
            "listingId" to offer.listingId
        ))
    }

    private fun removeOverlayView() {
        val root = overlayView ?: return
        // Removal errors are swallowed so that the references below are still cleared.
        try { windowManager?.removeView(root) } catch (_: Exception) {}
        // All references are cleared together so refreshTexts cannot write into a detached window.
        overlayView = null; titleView = null; bodyView = null; footerView = null; windowManager = null
    }

    private fun showNextOffer() {
        // A single offer cannot be swiped, so no change event is sent.
        if (offers.size <= 1) return
        // Wraps forward: with 3 offers, index 2 becomes (2+1)%3 = 0.
        index = (index + 1) % offers.size
        refreshTexts()
        sendOfferChangeEvent()
    }

    private fun showPreviousOffer() {
        if (offers.size <= 1) return
        // Wraps backward: with three offers, index 0 goes to 2.
        index = if (index == 0) offers.size - 1 else index - 1
        refreshTexts()
        sendOfferChangeEvent()
    }

    private fun onAcceptClick() {
        // Sends the ids of the offer on screen, then closes the window. The offers list itself is
        // kept.
        val offer = offers.getOrNull(index) ?: return
        sendEvent("onAccept", mapOf(
            "tripId" to offer.tripId,
            "listingId" to offer.listingId,
            "index" to index,
            "count" to offers.size
        ))
        removeOverlayView()
    }

    private fun onDismissClick() {
        // Only the close link sends onDismiss. Dismissing through the async function sends no
        // event.
        sendEvent("onDismiss", mapOf("reason" to "close"))
        removeOverlayView()
    }

    // ---------------------------------------------------------------
    // Overlay creation
    // ---------------------------------------------------------------

    private fun showOverlay(context: Context) {
        // The show call also checks overlayView before calling this.
        if (overlayView != null) return

        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // --- Content card ---
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(toPx(20f), toPx(18f), toPx(20f), toPx(18f))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#FFF8E8"))
                cornerRadius = toPx(18f).toFloat()
                setStroke(toPx(1f), Color.parseColor("#F5C242"))
            }
            elevation = toPx(8f).toFloat()
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // The three text views are stored in fields so refreshTexts can update them later without
        // rebuilding the card.
        val tv = TextView(context).apply {
            setTextColor(Color.parseColor("#1A1A1A"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            // End alignment follows the layout direction, so in a right-to-left locale the text
            // sits on the right.
            textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            typeface = Typeface.DEFAULT_BOLD
        }
        titleView = tv

        val bv = TextView(context).apply {
            setTextColor(Color.parseColor("#333333"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            setPadding(0, toPx(8f), 0, toPx(4f))
        }
        bodyView = bv

        val fv = TextView(context).apply {
            setTextColor(Color.parseColor("#777777"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            setPadding(0, 0, 0, toPx(12f))
        }
        footerView = fv

        val acceptBtn = Button(context).apply {
            text = "قبول سفر"
            setTextColor(Color.parseColor("#1A1A1A"))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#F5C242"))
                cornerRadius = toPx(12f).toFloat()
            }
            setOnClickListener { onAcceptClick() }
        }

        val dismiss = TextView(context).apply {
            text = "بستن"
            setTextColor(Color.parseColor("#888888"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            setPadding(0, toPx(10f), 0, 0)
            setOnClickListener { onDismissClick() }
        }

        card.addView(tv, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        card.addView(bv, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        card.addView(fv, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // The accept button gets a fixed 48 dp height, while the other views wrap their content.
        card.addView(acceptBtn, LinearLayout.LayoutParams(MATCH_PARENT, toPx(48f)))
        card.addView(dismiss, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // --- Gesture swipe ---
        var downX = 0f
        // Returning true for DOWN is needed to receive the matching UP. A leftward move over 48 dp
        // shows the next offer, a rightward one the previous, and shorter moves change nothing.
        card.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = event.rawX; true }
                MotionEvent.ACTION_UP -> {
                    // For example, downX 500 and rawX 300 give dx = -200. That is beyond 48 dp at
                    // density 2.625 (126 px), so the next offer is shown.
                    val dx = event.rawX - downX
                    if (abs(dx) > toPx(48f)) { if (dx < 0) showNextOffer() else showPreviousOffer() }
                    true
                }
                else -> false
            }
        }

        // On API 26 and later, windows over other apps use the application overlay type. Older
        // versions use the phone type.
        val overlayType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_PHONE

        // A third of the screen height, but never less than 180 dp. For example, a 2400 px screen
        // gives 800 px.
        val maxH = maxOf(context.resources.displayMetrics.heightPixels / 3, toPx(180f))
        // Not focusable, so key input stays with the app underneath. Not touch modal, so touches
        // outside the window go to whatever lies below.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, maxH, overlayType,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        ).apply {
            // Anchored to the bottom, with y lifting the window 12 dp above the bottom edge.
            gravity = Gravity.BOTTOM
            y = toPx(12f)
            x = 0
        }

        // The transparent root adds 12 dp around the card and stretches the card to the window
        // height. Its listener returns false, so the root never consumes touches itself.
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(toPx(12f), toPx(12f), toPx(12f), toPx(12f))
            setBackgroundColor(Color.TRANSPARENT)
            addView(card, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            setOnTouchListener { _, _ -> false }
        }

        windowManager?.addView(root, params)
        // Set only after addView returns. If adding throws, the show call reports the error and a
        // later call tries again.
        overlayView = root
    }
}
