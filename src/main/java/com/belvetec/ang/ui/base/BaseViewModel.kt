/*
 * Base of the app's view models: exposes the Application as app and a channel of one-off
 * ViewModelEvents that the screen collects.
 */
package com.belvetec.ang.ui.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    val app: Application
        get() = getApplication()

    /** Buffered, so an event sent before the screen starts collecting is still delivered once. */
    protected val _viewModelEvent = Channel<ViewModelEvent>(Channel.BUFFERED)
    val viewModelEvent: Flow<ViewModelEvent> = _viewModelEvent.receiveAsFlow()
}
