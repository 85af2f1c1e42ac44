// Stand-in for androidx lifecycle's view model base class, which app.viewmodel.ViewModelFetcher
// hands out.
package androidx.lifecycle

/**
 * Empty here, unlike androidx's ViewModel, which has onCleared.
 */
abstract class ViewModel
