// Stand-in for expo-modules-core's promise (part of the Expo host stand-in in stubs/expo): it
// carries an async function's answer back to the caller.
package expo.modules.kotlin

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Expo's Promise is an interface, rejected with code and message; this one is awaitable.
 */
class Promise {
    private val settled = CountDownLatch(1)

    @Volatile
    var value: Any? = null
        private set

    @Volatile
    var error: Throwable? = null
        private set

    @Synchronized
    fun resolve(value: Any?) {
        if (settled.count == 0L) return
        this.value = value
        settled.countDown()
    }

    @Synchronized
    fun reject(error: Throwable) {
        if (settled.count == 0L) return
        this.error = error
        settled.countDown()
    }

    /** Waits for the answer; true once the promise is settled. */
    fun await(timeout: Long, unit: TimeUnit): Boolean = settled.await(timeout, unit)
}
