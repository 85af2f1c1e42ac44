/*
 * Tests ViewModelFetcher with a real ViewModelStore, a factory that records requeries, and default
 * extras carrying a marker. Models are built from the extras the fetcher hands the factory, so
 * each test can check which key and defaults went in. The tests also check when a stored model is
 * reused, when it is replaced, and when the factory is told. The last test covers
 * MutableCreationExtras copying and equality.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.reflect.KClass

class ViewModelFetcherTest {
    /**
     * Keeps the extras it was built with so tests can inspect them.
     */
    class TripsModel(val extras: CreationExtras) : ViewModel()
    class ProfileModel(val extras: CreationExtras) : ViewModel()

    /** Creates view models from their extras and keeps those it is told were handed out again. */
    class Factory : ViewModelProvider.OnRequeryFactory(), ViewModelProvider.Factory {
        /**
         * Models the fetcher reported as handed out again, in order.
         */
        val requeried = mutableListOf<ViewModel>()

        /**
         * Needs a public constructor that takes CreationExtras, which both test models have.
         */
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
            modelClass.java.getConstructor(CreationExtras::class.java).newInstance(extras)

        override fun onRequery(viewModel: ViewModel) {
            requeried += viewModel
        }
    }

    private val marker = object : CreationExtras.Key {}
    /**
     * The defaults carry only the marker set to "default"; the fetcher must add the key without
     * changing them.
     */
    private val defaults = MutableCreationExtras().apply { set(marker, "default") }
    private val store = ViewModelStore()
    private val factory = Factory()
    private val fetcher = ViewModelFetcher(store, factory, defaults)

    @Test
    fun aMissingKeyCreatesTheModelWithTheKeyInItsExtrasAndStoresIt() {
        val model = fetcher.getViewModel(TripsModel::class, "trips")
        assertEquals("trips", model.extras[ViewModelProvider.VIEW_MODEL_KEY])
        assertEquals("default", model.extras[marker])
        // The key went into a copy, and the shared defaults are untouched.
        assertNull(defaults[ViewModelProvider.VIEW_MODEL_KEY])
        assertSame(model, store.get("trips"))
    }

    @Test
    fun theSameKeyAndClassGiveTheStoredModelAndTellTheFactory() {
        val model = fetcher.getViewModel(TripsModel::class, "trips")
        assertSame(model, fetcher.getViewModel(TripsModel::class, "trips"))
        // A reuse is reported to the factory once, with the stored model.
        assertEquals(listOf<ViewModel>(model), factory.requeried)
    }

    @Test
    fun aStoredModelOfAnotherClassIsReplaced() {
        val trips = fetcher.getViewModel(TripsModel::class, "shared")
        val profile = fetcher.getViewModel(ProfileModel::class, "shared")
        assertNotSame(trips, profile)
        assertSame(profile, store.get("shared"))
        // A replacement is not a reuse, so nothing is requeried.
        assertEquals(emptyList<ViewModel>(), factory.requeried)
    }

    @Test
    fun withoutAKeyEachClassHasOneModel() {
        // With no key, each class gets its own default key, so the two classes do not replace each
        // other.
        val trips = fetcher.getViewModel(TripsModel::class)
        val profile = fetcher.getViewModel(ProfileModel::class)
        assertSame(trips, fetcher.getViewModel(TripsModel::class))
        assertSame(profile, fetcher.getViewModel(ProfileModel::class))
    }

    @Test
    fun mutableExtrasCopyTheirSourceAndEqualityIgnoresTheSubclass() {
        val copy = MutableCreationExtras(defaults)
        // The copy starts equal to its source, and changing it leaves the source as it was.
        assertEquals(defaults, copy)
        copy[marker] = "changed"
        assertEquals("default", defaults[marker])
        // An empty MutableCreationExtras equals CreationExtras.Empty and hashes the same, so
        // equality depends on contents, not on the subclass.
        assertEquals(CreationExtras.Empty, MutableCreationExtras())
        assertEquals(CreationExtras.Empty.hashCode(), MutableCreationExtras().hashCode())
    }
}
