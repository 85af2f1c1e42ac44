// Stand-in for androidx lifecycle's view model store, which app.viewmodel.ViewModelFetcher uses:
// get(key) gets, put(key, viewModel) puts.
package androidx.lifecycle

open class ViewModelStore {
    private val map = HashMap<String, ViewModel>()

    fun get(key: String): ViewModel? = map[key]

    fun put(key: String, viewModel: ViewModel) {
        // Unlike androidx, the replaced view model is not cleared.
        map[key] = viewModel
    }
}
