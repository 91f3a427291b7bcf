/*
 * Suspend closure that calls TunnelManager.disconnect with the view model's Application context;
 * the scope argument is ignored.
 */
package com.dramelia.app.ui

import android.app.Application
import com.dramelia.app.vpn.TunnelManager
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelDisconnectClosure(private val model: MainViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TunnelManager.disconnect(model.getApplication<Application>())
    }
}
