package com.dramelia.app.ui

// Тип содержимого по умолчанию: для любого элемента null.
object ScreensHomeScreenLambdaLambdaLambdaInlinedItemsDefaultClosure31x30x29x1 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
