package com.dramelia.app.ui

class ScreensHomeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure31x30x29x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    // Тип содержимого элемента списка по его позиции.
    override fun invoke(index: Int): Any? = contentType(items[index])
}
