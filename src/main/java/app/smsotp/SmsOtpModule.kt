/*
 * Exposes an Expo module named DarmasirSmsOtp that drives the SMS User Consent flow.
 * startSmsUserConsent registers a broadcast receiver and starts the consent task. When an SMS
 * arrives, the receiver launches the consent screen, and the activity result then emits
 * onSmsReceived or onSmsTimeout. The registered flag and moduleContext are shared state, changed
 * only in the synchronized register and unregister methods. Each emitted event unregisters the
 * receiver first. stopSmsUserConsent and module destroy also unregister, which is a no-op when
 * nothing is registered.
 */
package app.smsotp

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Trace
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.Status
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.ActivityResultListener
import expo.modules.kotlin.events.BasicEventListener
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.BoolAsyncFunction
import expo.modules.kotlin.functions.DoubleAsyncFunction
import expo.modules.kotlin.functions.FloatAsyncFunction
import expo.modules.kotlin.functions.IntAsyncFunction
import expo.modules.kotlin.functions.PromiseAsyncFunction
import expo.modules.kotlin.functions.StringAsyncFunction
import expo.modules.kotlin.functions.SyncFunctionComponent
import expo.modules.kotlin.functions.ValueAsyncFunction
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.types.ArgumentType
import expo.modules.kotlin.types.ArgumentTypeCache
import expo.modules.kotlin.types.LazyType
import expo.modules.kotlin.types.ReturnConverter
import expo.modules.kotlin.types.ReturnConverters
import expo.modules.kotlin.types.ReturnType
import expo.modules.kotlin.types.ReturnTypeCache
import expo.modules.kotlin.types.TypeConverterProvider
import expo.modules.kotlin.types.classOf
import expo.modules.kotlin.types.lazyTypeOf
import expo.modules.kotlin.types.toKType
import kotlin.reflect.typeOf

class SmsOtpModule : Module() {
    /**
     * Acts only on SMS_RETRIEVED broadcasts that carry a Status. Status code 0 launches the
     * consent intent from the current activity, and code 15 ends the flow with reason timeout. Any
     * other code is ignored and leaves the receiver registered.
     */
    private val smsReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED" != intent.action) return
            // A broadcast without extras, or whose EXTRA_STATUS is not a Status, is dropped
            // silently.
            val extras = intent.extras ?: return
            val status = extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS") as? Status
            if (status == null) return

            val code = status.statusCode
            if (code == 0) {
                // The typed getParcelable overload exists from API 33 (Tiramisu); older versions
                // fall back to the untyped one.
                val consentIntent: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    extras.getParcelable("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT", Intent::class.java)
                else
                    extras.getParcelable<Intent?>("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT")

                val activity = appContext.currentActivity
                // Without the intent or a foreground activity the consent screen cannot be shown,
                // so the flow ends with reason consent_unavailable.
                if (consentIntent == null || activity == null) {
                    sendTimeoutEvent("consent_unavailable")
                    return
                }

                try {
                    // The result returns through the ON_ACTIVITY_RESULT listener in definition,
                    // matched by REQUEST_CODE. If the launch throws, the flow ends as
                    // consent_unavailable instead.
                    activity.startActivityForResult(consentIntent, REQUEST_CODE)
                } catch (error: Exception) {
                    sendTimeoutEvent("consent_unavailable")
                }
                return
            }

            if (code == 15) {
                sendTimeoutEvent("timeout")
            }
        }
    }

    /**
     * True while smsReceiver is registered on moduleContext; it is read and written only inside
     * the synchronized register and unregister methods.
     */
    private var registered: Boolean = false

    /**
     * The application context the receiver was registered on, kept so that unregistering uses the
     * same context; it is null whenever registered is false.
     */
    private var moduleContext: Context? = null

    /**
     * Ends the flow with an onSmsTimeout event carrying the given reason. This path serves
     * timeout, consent_unavailable and consent_denied alike, and the receiver is released before
     * the event goes out.
     */
    private fun sendTimeoutEvent(reason: String) {
        tryUnregisterReceiver()
        sendEvent(
            "onSmsTimeout",
            mapOf(
                "reason" to reason
            )
        )
    }

    /**
     * Builds the definition by hand through ModuleDefinitionBuilder: the name, the two event
     * names, the activity-result listener, the async start function, the sync stop function and
     * the destroy listener. The build runs inside a Trace section that finally closes even when
     * building throws.
     */
    override fun definition(): ModuleDefinitionData {
        val sectionName: String = this.javaClass.toString() + ".ModuleDefinition"
        Trace.beginSection("[ExpoModulesCore] " + sectionName)
        try {
            val builder = ModuleDefinitionBuilder(this)
            builder.Name("DarmasirSmsOtp")
            builder.Events("onSmsReceived", "onSmsTimeout")
            run {
                val listeners = builder.listeners
                val activityResultEvent = EventName.ON_ACTIVITY_RESULT
                listeners.put(activityResultEvent, ActivityResultListener(activityResultEvent, object : Function2<Activity, OnActivityResultPayload, Unit> {
                    override fun invoke(sender: Activity, payload: OnActivityResultPayload) {
                        // Results for other request codes come from other launches and are ignored
                        // here.
                        if (payload.requestCode != REQUEST_CODE) return

                        val data = payload.data
                        val message: String? = if (data != null) data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE") else null
                        // A cancelled consent or a blank message counts as a denial.
                        if (payload.resultCode == Activity.RESULT_OK && message != null && !message.isBlank()) {
                            // Releasing the receiver before emitting matches the timeout path, so
                            // every event the module sends also closes the session.
                            tryUnregisterReceiver()
                            sendEvent(
                                "onSmsReceived",
                                mapOf(
                                    "message" to message
                                )
                            )
                            return
                        }

                        sendTimeoutEvent("consent_denied")
                    }
                }))
                val startFunction: AsyncFunctionComponent
                // Always true: the body receives the promise as its own parameter
                if (Promise::class.java == Promise::class.java) {
                    // No JS arguments are declared, because PromiseAsyncFunction hands the promise
                    // to the body as its second parameter.
                    val argumentTypes: Array<ArgumentType> = arrayOf<ArgumentType>()
                    val body = object : Function2<Array<Any>, Promise, Unit> {
                        override fun invoke(it: Array<Any>, promise: Promise) {
                            // An activity is needed both for the SmsRetriever client and for the
                            // later consent launch. Without one, the promise resolves with
                            // activity_unavailable and nothing is registered.
                            val activity: Activity? = appContext.currentActivity
                            if (activity == null) {
                                promise.resolve(mapOf(
                                    "ok" to false,
                                    "supported" to true,
                                    "error" to "activity_unavailable"
                                ))
                                return
                            }

                            // A throwing registerReceiver gives the same start_failed result as a
                            // missing React context returning false.
                            var receiverRegistered: Boolean = false
                            try {
                                receiverRegistered = tryRegisterReceiver()
                            } catch (error: Exception) {
                                receiverRegistered = false
                            }
                            if (!receiverRegistered) {
                                promise.resolve(mapOf(
                                    "ok" to false,
                                    "supported" to true,
                                    "error" to "start_failed"
                                ))
                                return
                            }

                            // The task settles the promise through one of two callbacks: success
                            // resolves ok true, and failure unregisters and resolves start_failed.
                            // A null sender number accepts an SMS from any sender.
                            SmsRetriever.getClient(activity)
                                .startSmsUserConsent(null)
                                .addOnSuccessListener(ConsentSuccessCallback(promise))
                                .addOnFailureListener(ConsentFailureListener(this@SmsOtpModule, promise))
                        }
                    }
                    startFunction = PromiseAsyncFunction("startSmsUserConsent", argumentTypes, body)
                } else {
                    // In this branch the promise is the sole declared argument. Its ArgumentType
                    // is looked up in ArgumentTypeCache under the non-nullable Promise key, or
                    // built from a LazyType, falling back to lazyTypeOf if the first construction
                    // throws.
                    val typeConverters: TypeConverterProvider = builder.typeConverters
                    val key = Pair(Promise::class, false)
                    var promiseType: ArgumentType? = ArgumentTypeCache.types().get(key)
                    if (promiseType == null) {
                        val converter: LazyType = runCatching {
                            LazyType(classOf(toKType(Promise::class.java, false, null)), PromiseTypeProvider)
                        }.getOrNull() ?: lazyTypeOf(typeOf<Promise>())
                        promiseType = ArgumentType(converter, typeConverters)
                    }
                    val argumentTypes: Array<ArgumentType> = arrayOf(promiseType)
                    val body = object : Function1<Array<Any?>, Any> {
                        override fun invoke(arguments: Array<Any?>): Any {
                            var receiverRegistered: Boolean = false
                            // The body resolves the same three outcomes as the first branch, using
                            // nested if/else instead of early returns, and always returns Unit.
                            val promise = arguments[0] as Promise
                            val activity: Activity? = appContext.currentActivity
                            if (activity == null) {
                                promise.resolve(mapOf(
                                    "ok" to false,
                                    "supported" to true,
                                    "error" to "activity_unavailable"
                                ))
                            } else {
                                try {
                                    receiverRegistered = tryRegisterReceiver()
                                } catch (error: Exception) {
                                    receiverRegistered = false
                                }
                                if (!receiverRegistered) {
                                    promise.resolve(mapOf(
                                        "ok" to false,
                                        "supported" to true,
                                        "error" to "start_failed"
                                    ))
                                } else {
                                    SmsRetriever.getClient(activity)
                                        .startSmsUserConsent(null)
                                        .addOnSuccessListener(ConsentSuccessCallback(promise))
                                        .addOnFailureListener(ConsentFailureListener(this@SmsOtpModule, promise))
                                }
                            }
                            return Unit
                        }
                    }
                    // Because returnType is Unit, none of the primitive or String cases match, and
                    // the when picks ValueAsyncFunction.
                    val returnType: Class<*> = Unit::class.java
                    startFunction = when {
                        returnType == Int::class.java -> IntAsyncFunction("startSmsUserConsent", argumentTypes, body)
                        returnType == Boolean::class.java -> BoolAsyncFunction("startSmsUserConsent", argumentTypes, body)
                        returnType == Double::class.java -> DoubleAsyncFunction("startSmsUserConsent", argumentTypes, body)
                        returnType == Float::class.java -> FloatAsyncFunction("startSmsUserConsent", argumentTypes, body)
                        returnType == String::class.java -> StringAsyncFunction("startSmsUserConsent", argumentTypes, body)
                        else -> ValueAsyncFunction("startSmsUserConsent", argumentTypes, body)
                    }
                }
                // JS calls this name and receives the resolved map, whose ok field tells whether
                // the consent task started.
                builder.asyncFunctions.put("startSmsUserConsent", startFunction)
            }
            run {
                val argumentTypes: Array<ArgumentType> = arrayOf<ArgumentType>()
                val converters = ReturnTypeCache
                // The return converter for Any is created on first use and stored in
                // ReturnTypeCache, so later definitions reuse the cached instance.
                var returnConverter: ReturnType? = converters.types().get(Any::class.java)
                if (returnConverter == null) {
                    val anyType: ReturnConverter = ReturnConverters.find(Any::class.java) ?: ReturnConverters.create(Any::class.java, null)
                    returnConverter = ReturnType(anyType)
                    converters.types().put(Any::class.java, returnConverter)
                }
                // stopSmsUserConsent runs synchronously and only unregisters the receiver. It
                // neither resolves a pending start promise nor emits an event.
                val syncFunction = SyncFunctionComponent(
                    "stopSmsUserConsent", argumentTypes, returnConverter, object : Function1<Array<Any>, Unit> {
                        override fun invoke(it: Array<Any>) {
                            tryUnregisterReceiver()
                        }
                    }
                )
                builder.syncFunctions.put("stopSmsUserConsent", syncFunction)
            }
            run {
                val listeners = builder.listeners
                val destroyEvent = EventName.MODULE_DESTROY
                // Unregistering on MODULE_DESTROY stops the application context from holding
                // smsReceiver after the module is torn down.
                listeners.put(destroyEvent, BasicEventListener(destroyEvent, object : () -> Unit {
                    override fun invoke() {
                        tryUnregisterReceiver()
                    }
                }))
            }
            return builder.buildModule()
        } finally {
            Trace.endSection()
        }
    }

    /**
     * Registers smsReceiver at most once and returns true if it was already registered or is now
     * registered, or false when there is no React context. The SEND permission argument means only
     * a sender holding that permission can deliver the broadcast. On API 33 and later the receiver
     * must be flagged exported, because the broadcast comes from outside the app.
     */
    @Synchronized
    private fun tryRegisterReceiver(): Boolean {
        if (registered) {
            return true
        }

        // The application context is used so that the registration is not tied to any one
        // activity's lifecycle.
        val context: Context? = appContext.reactContext?.applicationContext
        if (context == null) return false

        val filter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                smsReceiver, filter,
                "com.google.android.gms.auth.api.phone.permission.SEND", null, Context.RECEIVER_EXPORTED
            )
        } else {
            context.registerReceiver(
                smsReceiver, filter,
                "com.google.android.gms.auth.api.phone.permission.SEND", null
            )
        }
        // Kept so that tryUnregisterReceiver removes the receiver from this same context.
        moduleContext = context
        registered = true
        return true
    }

    /**
     * Returns at once if nothing is registered, so repeated calls, or calls before any start, do
     * nothing. The flag is cleared before unregisterReceiver runs, and an IllegalArgumentException
     * for an already-removed receiver is swallowed.
     */
    @Synchronized
    internal fun tryUnregisterReceiver() {
        if (!registered) return
        registered = false
        try {
            moduleContext?.unregisterReceiver(smsReceiver)
        } catch (error: IllegalArgumentException) {
            // the receiver was already unregistered
        }
        moduleContext = null
    }

    companion object {
        /**
         * Tags the consent activity launch so the activity-result listener can pick out its own
         * result.
         */
        private const val REQUEST_CODE: Int = 9151

    }
}
