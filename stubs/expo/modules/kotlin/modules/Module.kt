// Stand-in for expo-modules-core (a host program that needs React Native's runtime): the module
// base class and the module definition DSL that the app's three modules are written in.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.BasicEventListener
import expo.modules.kotlin.events.EventListener
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.SyncFunctionComponent
import expo.modules.kotlin.functions.ValueAsyncFunction
import expo.modules.kotlin.types.TypeConverterProvider

abstract class Module {
    /** Handed in by the host when it creates the module. */
    lateinit var appContext: AppContext
        internal set

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?> = emptyMap()) {
        appContext.dispatchEvent(this, name, body)
    }
}

class ModuleDefinitionData(
    val name: String,
    val eventNames: List<String>,
    val listeners: Map<EventName, EventListener>,
    val asyncFunctions: Map<String, AsyncFunctionComponent>,
    val syncFunctions: Map<String, SyncFunctionComponent>
)

/**
 * Covers only names, events, create and destroy, async functions of zero or one parameter and
 * functions of none; Expo's builder also defines constants, properties, views and functions with
 * more parameters.
 */
class ModuleDefinitionBuilder(module: Module) {
    private var name: String = module.javaClass.simpleName
    private val eventNames = ArrayList<String>()
    val listeners: MutableMap<EventName, EventListener> = HashMap()
    val asyncFunctions: MutableMap<String, AsyncFunctionComponent> = LinkedHashMap()
    val syncFunctions: MutableMap<String, SyncFunctionComponent> = LinkedHashMap()
    val typeConverters = TypeConverterProvider()

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        eventNames.addAll(names)
    }

    fun OnCreate(body: () -> Unit) {
        listeners[EventName.MODULE_CREATE] = BasicEventListener(EventName.MODULE_CREATE, body)
    }

    fun OnDestroy(body: () -> Unit) {
        listeners[EventName.MODULE_DESTROY] = BasicEventListener(EventName.MODULE_DESTROY, body)
    }

    fun <R> AsyncFunction(name: String, body: () -> R) {
        asyncFunctions[name] = ValueAsyncFunction(name, emptyArray()) { body() }
    }

    /** Declared as an extension so that a lambda without parameters picks the member above. */
    @Suppress("UNCHECKED_CAST")
    fun <R, P0> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0) -> R) {
        // Expo converts args[0] to P0; here it is only cast.
        asyncFunctions[name] = ValueAsyncFunction(name, emptyArray()) { args -> body(args[0] as P0) }
    }

    fun <R> Function(name: String, body: () -> R) {
        syncFunctions[name] = SyncFunctionComponent(name, emptyArray(), null) { body() }
    }

    fun buildModule() = ModuleDefinitionData(name, eventNames.toList(), listeners.toMap(), asyncFunctions.toMap(), syncFunctions.toMap())
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder(this).apply(block).buildModule()
