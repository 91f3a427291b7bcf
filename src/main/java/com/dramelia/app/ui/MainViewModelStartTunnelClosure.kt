/*
 * Suspend closure that builds a tunnel config from priv and the server's ConnectResponse, then
 * hands it to TunnelManager.connect.
 */
package com.dramelia.app.ui

import android.app.Application
import com.dramelia.app.data.ConnectResponse
import com.dramelia.app.vpn.TunnelManager
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelStartTunnelClosure(
    private val priv: String,
    private val resp: ConnectResponse,
    private val model: MainViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If buildConfig throws, the exception propagates out of invoke and connect is never
        // called.
        val cfg = TunnelManager.buildConfig(priv, resp)
        TunnelManager.connect(model.getApplication<Application>(), cfg)
    }
}
