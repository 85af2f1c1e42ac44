/*
 * Wraps the Expo AppContext over the Robolectric application and registers its modules on
 * construction. It keeps every event's name and body in order. call runs a function directly.
 * callAsync starts an async function and drives the main looper until its promise settles, because
 * module bodies may post work there. Access to events is synchronized, so a module can send events
 * from another thread while a test reads them.
 */
package app

import android.os.Looper
import expo.modules.kotlin.AppContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * Does the app's part around the Expo host stand-in: creates the registered modules, calls
 * their functions as the JavaScript side does and keeps the events that they send.
 */
class ModuleHost {
    val context = RuntimeEnvironment.getApplication()
    val host = AppContext(context)
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()

    init {
        // The handler is set before registerModules, so events sent while modules start up are
        // kept too.
        host.onEvent = { _, name, body -> synchronized(events) { events += name to body } }
        host.registerModules()
    }

    fun call(module: String, function: String, vararg args: Any?): Any? = host.callFunction(module, function, *args)

    /** Calls an AsyncFunction and runs the main looper while its body waits on it. */
    fun callAsync(module: String, function: String, vararg args: Any?): Any? {
        val promise = host.callAsyncFunction(module, function, *args)
        // At most 1000 rounds of idling plus a 5 ms wait, about five seconds, before the call
        // counts as unanswered.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (promise.await(5, TimeUnit.MILLISECONDS)) {
                // Idling once more runs main-thread work posted as the promise settled, before the
                // test looks at state.
                shadowOf(Looper.getMainLooper()).idle()
                promise.error?.let { throw it }
                return promise.value
            }
        }
        throw AssertionError("$module.$function did not answer")
    }

    fun eventNames(): List<String> = synchronized(events) { events.map { it.first } }
}
