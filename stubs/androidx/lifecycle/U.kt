// Stand-in for androidx lifecycle's view model base class, under the short name that
// app.viewmodel.ViewModelFetcher uses.
package androidx.lifecycle

abstract class U
