package com.dramelia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dramelia.app.data.Server

class ScreensHomeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure31x30x29x4(
    private val items: List<*>,
    private val state: UiState,
    private val actions: HomeActions
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // Строка списка серверов для позиции index.
    override operator fun invoke(
        scope: LazyItemScope, index: Int, composer: Composer, changed: Int
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 0xe) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if ((changed and 0x70) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        if ((dirty and 0x2db) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
            )
        }
        val server = items[index] as Server
        composer.startReplaceableGroup(1169019539)
        val selected = server.id == state.selectedServerId
        composer.startReplaceableGroup(-1633490746)
        // Обработчик клика пересоздаётся только при смене actions или server.
        val invalid = composer.changed(actions) or composer.changed(server)
        var onClick: Any? = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = { actions.onSelectServer(server.id) }
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceableGroup()
        @Suppress("UNCHECKED_CAST")
        ServerRow(
            server, selected, onClick as () -> Unit, composer, 0
        )
        composer.endReplaceableGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
