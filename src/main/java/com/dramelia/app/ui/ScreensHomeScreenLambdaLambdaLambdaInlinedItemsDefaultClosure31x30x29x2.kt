package com.dramelia.app.ui

class ScreensHomeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure31x30x29x2(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    // Ключ элемента списка по его позиции.
    override fun invoke(index: Int): Any = key(items[index])
}
