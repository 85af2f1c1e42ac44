package app.viewmodel

import androidx.lifecycle.U
import androidx.lifecycle.V_2
import androidx.lifecycle.W_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.reflect.KClass

class ViewModelFetcherTest {
    class TripsModel(val extras: CreationExtras) : U()
    class ProfileModel(val extras: CreationExtras) : U()

    /** Creates view models from their extras and keeps those it is told were handed out again. */
    class Factory : V_2.e_2(), V_2.c_2 {
        val requeried = mutableListOf<U>()

        override fun <T : U> create(modelClass: KClass<T>, extras: CreationExtras): T =
            modelClass.java.getConstructor(CreationExtras::class.java).newInstance(extras)

        override fun d(viewModel: U) {
            requeried += viewModel
        }
    }

    private val marker = object : CreationExtras.Key {}
    private val defaults = MutableCreationExtras().apply { set(marker, "default") }
    private val store = W_2()
    private val factory = Factory()
    private val fetcher = ViewModelFetcher(store, factory, defaults)

    @Test
    fun aMissingKeyCreatesTheModelWithTheKeyInItsExtrasAndStoresIt() {
        val model = fetcher.getViewModel(TripsModel::class, "trips")
        assertEquals("trips", model.extras[V_2.c])
        assertEquals("default", model.extras[marker])
        assertNull(defaults[V_2.c])
        assertSame(model, store.b("trips"))
    }

    @Test
    fun theSameKeyAndClassGiveTheStoredModelAndTellTheFactory() {
        val model = fetcher.getViewModel(TripsModel::class, "trips")
        assertSame(model, fetcher.getViewModel(TripsModel::class, "trips"))
        assertEquals(listOf<U>(model), factory.requeried)
    }

    @Test
    fun aStoredModelOfAnotherClassIsReplaced() {
        val trips = fetcher.getViewModel(TripsModel::class, "shared")
        val profile = fetcher.getViewModel(ProfileModel::class, "shared")
        assertNotSame(trips, profile)
        assertSame(profile, store.b("shared"))
        assertEquals(emptyList<U>(), factory.requeried)
    }

    @Test
    fun withoutAKeyEachClassHasOneModel() {
        val trips = fetcher.getViewModel(TripsModel::class)
        val profile = fetcher.getViewModel(ProfileModel::class)
        assertSame(trips, fetcher.getViewModel(TripsModel::class))
        assertSame(profile, fetcher.getViewModel(ProfileModel::class))
    }

    @Test
    fun mutableExtrasCopyTheirSourceAndEqualityIgnoresTheSubclass() {
        val copy = MutableCreationExtras(defaults)
        assertEquals(defaults, copy)
        copy[marker] = "changed"
        assertEquals("default", defaults[marker])
        assertEquals(CreationExtras.Empty, MutableCreationExtras())
        assertEquals(CreationExtras.Empty.hashCode(), MutableCreationExtras().hashCode())
    }
}
