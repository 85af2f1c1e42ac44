// Stand-in for androidx lifecycle's view model store, under the short name that
// app.viewmodel.ViewModelFetcher uses: b(key) gets, d(key, viewModel) puts.
package androidx.lifecycle

open class W_2 {
    private val map = HashMap<String, U>()

    fun b(key: String): U? = map[key]

    fun d(key: String, viewModel: U) {
        map[key] = viewModel
    }
}
