package com.dramelia.app.ui

// Перечисление (enum) - фиксированный список возможных экранов.
enum class Screen { LOADING, AUTH, HOME }
