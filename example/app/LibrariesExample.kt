/*
 * Runs a ViewModelFetcher and a DoubleTapDetector under Robolectric and prints what each did. The
 * fetch loop asks for four class and key pairs in a row. Printed "created" lines come from the
 * factory, and "reused" lines come from the loop, so together they show which calls built a new
 * model. The tap loop feeds three down and up pairs and prints whether each down was consumed.
 */
package app

import android.view.MotionEvent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.gesture.DoubleTapDetector
import app.gesture.OnDoubleTapListener
import app.viewmodel.CreationExtras
import app.viewmodel.ViewModelFetcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.reflect.KClass

/** Uses ViewModelFetcher and DoubleTapDetector as an app's screen does, and prints what each did. */
@RunWith(RobolectricTestRunner::class)
class LibrariesExample {
    class TripListModel : ViewModel()
    class ProfileModel : ViewModel()

    @Test
    fun viewModelFetcher() {
        /**
         * The factory builds each model with its no-argument constructor and prints the key the
         * fetcher put into the extras.
         */
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
                modelClass.java.getDeclaredConstructor().newInstance().also {
                    println("  created ${modelClass.simpleName} for key ${extras[ViewModelProvider.VIEW_MODEL_KEY]}")
                }
        }
        val fetcher = ViewModelFetcher(ViewModelStore(), factory, CreationExtras.Empty)
        val fetched = mutableListOf<ViewModel>()
        /**
         * Expected trace: "trips" creates a TripListModel and the repeat reuses it. ProfileModel
         * under the same "trips" key creates a new model, because a stored model of another class
         * is replaced. The null key fetches under ProfileModel's default key, so one more model is
         * created.
         */
        for ((modelClass, key) in listOf(TripListModel::class to "trips", TripListModel::class to "trips", ProfileModel::class to "trips", ProfileModel::class to null)) {
            println("getViewModel(${modelClass.simpleName}, key = $key)")
            val model = if (key == null) fetcher.getViewModel(modelClass) else fetcher.getViewModel(modelClass, key)
            // Models are compared against everything fetched so far, so a reuse is caught even if
            // it is not the previous fetch.
            if (model in fetched) println("  reused the stored ${modelClass.simpleName}")
            fetched += model
        }
    }

    @Test
    fun doubleTapDetector() {
        val detector = DoubleTapDetector(RuntimeEnvironment.getApplication(), object : OnDoubleTapListener {})
        // The down at 1150 comes 100 ms after the first up (1050), so it is consumed as a double
        // tap. The down at 4000 is 2800 ms after the last up, so it starts over.
        for (at in listOf(1000L, 1150L, 4000L)) {
            // Only the down's result is printed. The up is still fed so the detector sees a whole
            // tap and times the next one from it.
            val down = detector.onTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
            detector.onTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100f, 100f, 0))
            println("tap at $at ms: " + if (down) "consumed as a double tap" else "not consumed")
        }
    }
}
