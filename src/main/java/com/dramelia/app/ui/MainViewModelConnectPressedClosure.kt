/*
 * Suspend closure that returns whatever Pair model.ensureKeys() produces when run in a coroutine.
 */
package com.dramelia.app.ui

import kotlinx.coroutines.CoroutineScope

internal class MainViewModelConnectPressedClosure(
    private val model: MainViewModel,
) : suspend (CoroutineScope) -> Pair<String, String> {
    override suspend fun invoke(scope: CoroutineScope): Pair<String, String> = model.ensureKeys()
}
