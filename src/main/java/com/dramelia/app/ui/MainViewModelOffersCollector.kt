package com.dramelia.app.ui

import com.dramelia.app.billing.Offer
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelOffersCollector(private val model: MainViewModel) : FlowCollector<List<Offer>> {
    /**
     * Replaces the whole offer list, so an empty list clears it; copy keeps every other state
     * field.
     */
    override suspend fun emit(value: List<Offer>) {
        // Каждый пришедший список тарифов просто сохраняем в state (экран перерисуется).
        model._state.value = model._state.value.copy(offers = value)
    }
}
