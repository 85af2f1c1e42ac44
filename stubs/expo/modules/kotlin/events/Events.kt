// Stand-in for expo-modules-core's lifecycle events and their listeners (part of the Expo host
// stand-in in stubs/expo).
package expo.modules.kotlin.events

import android.app.Activity
import android.content.Intent

/**
 * Only three names; Expo's EventName also covers activity foreground, background and destroy
 * events.
 */
enum class EventName {
    MODULE_CREATE,
    MODULE_DESTROY,
    ON_ACTIVITY_RESULT
}

abstract class EventListener(val eventName: EventName)

class BasicEventListener(eventName: EventName, private val body: () -> Unit) : EventListener(eventName) {
    fun call() = body()
}

class ActivityResultListener(
    eventName: EventName,
    private val body: (Activity, OnActivityResultPayload) -> Unit
) : EventListener(eventName) {
    fun call(sender: Activity, payload: OnActivityResultPayload) = body(sender, payload)
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
