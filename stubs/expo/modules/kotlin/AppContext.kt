// Stand-in for the Expo modules host (expo-modules-core cannot run without React Native's
// runtime). It does the host's work for the app's modules: creates each module that
// expo-module.config.json lists, hands it this app context, reads its definition, runs its
// create listener, calls its functions, passes its events on, forwards activity results and
// destroys it.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.events.ActivityResultListener
import expo.modules.kotlin.events.BasicEventListener
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Unlike Expo's AppContext, this reads the module list from the config at runtime and calls
 * functions and dispatches events itself, with no JavaScript runtime.
 */
class AppContext(val reactContext: Context?) {
    @Volatile
    var currentActivity: Activity? = null

    /** Receives each event that a module sends: the module's name, the event's name, its body. */
    @Volatile
    var onEvent: (String, String, Map<String, Any?>) -> Unit = { _, _, _ -> }

    private val definitions = LinkedHashMap<Module, ModuleDefinitionData>()

    /** AsyncFunction bodies run here, off the main thread. */
    private val asyncQueue = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "expo-modules-async").apply { isDaemon = true }
    }

    /** Creates the modules that the config lists for Android, as autolinking registers them. */
    fun registerModules(configResource: String = "expo-module.config.json") {
        val config = AppContext::class.java.classLoader!!.getResourceAsStream(configResource)
            ?.bufferedReader()?.use { it.readText() }
            ?: throw IllegalStateException("$configResource is not on the class path")
        val classNames = JSONObject(config).getJSONObject("android").getJSONArray("modules")
        for (index in 0 until classNames.length()) {
            val module = Class.forName(classNames.getString(index)).getDeclaredConstructor().newInstance() as Module
            module.appContext = this
            definitions[module] = module.definition()
        }
        definitions.values.forEach { (it.listeners[EventName.MODULE_CREATE] as? BasicEventListener)?.call() }
    }

    val moduleNames: List<String>
        get() = definitions.values.map { it.name }

    private fun definition(moduleName: String): ModuleDefinitionData =
        definitions.values.firstOrNull { it.name == moduleName }
            ?: throw IllegalArgumentException("No module named $moduleName")

    /** Calls a Function on the caller's thread and answers its value. */
    fun callFunction(moduleName: String, functionName: String, vararg args: Any?): Any? {
        val function = definition(moduleName).syncFunctions[functionName]
            ?: throw IllegalArgumentException("$moduleName has no function $functionName")
        // Arguments pass through unconverted, whereas Expo converts each one from its JavaScript
        // value by the argument's type.
        return function.call(arrayOf(*args))
    }

    /** Calls an AsyncFunction off the main thread; the promise settles with its answer or error. */
    fun callAsyncFunction(moduleName: String, functionName: String, vararg args: Any?): Promise {
        val function = definition(moduleName).asyncFunctions[functionName]
            ?: throw IllegalArgumentException("$moduleName has no async function $functionName")
        val promise = Promise()
        asyncQueue.execute {
            try {
                function.call(arrayOf(*args), promise)
            } catch (error: Throwable) {
                promise.reject(error)
            }
        }
        return promise
    }

    internal fun dispatchEvent(module: Module, name: String, body: Map<String, Any?>) {
        val definition = definitions[module] ?: return
        onEvent(definition.name, name, body)
    }

    /** Forwards an activity's result to each module's activity-result listener. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        val payload = OnActivityResultPayload(requestCode, resultCode, data)
        definitions.values.forEach {
            (it.listeners[EventName.ON_ACTIVITY_RESULT] as? ActivityResultListener)?.call(activity, payload)
        }
    }

    /** Runs each module's destroy listener and stops running async functions. */
    fun destroy() {
        definitions.values.forEach { (it.listeners[EventName.MODULE_DESTROY] as? BasicEventListener)?.call() }
        definitions.clear()
        asyncQueue.shutdown()
    }
}
