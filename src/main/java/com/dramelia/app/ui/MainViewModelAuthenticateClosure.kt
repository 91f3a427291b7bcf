package com.dramelia.app.ui

import com.dramelia.app.data.ApiClient
import com.dramelia.app.data.Credentials
import com.dramelia.app.data.errorMessage
import kotlinx.coroutines.CoroutineScope

internal class MainViewModelAuthenticateClosure(
    private val email: String,
    private val password: String,
    private val isRegister: Boolean,
    private val model: MainViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Вход или регистрация; при успехе — домашний экран и обновление данных.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Собираем пару "логин + пароль" для отправки на сервер.
            // trim убирает случайные пробелы по краям email.
            val creds = Credentials(email.trim(), password)
            // В зависимости от isRegister вызываем разные методы ApiClient.
            val tok = if (isRegister) ApiClient.service.register(creds) else ApiClient.service.login(creds)
            model.session.token = tok.token
            // Переключаем экран на HOME (домашний с серверами).
            model._state.value = model._state.value.copy(screen = Screen.HOME, busy = false)
            model.refresh()
        } catch (e: Throwable) {
            model._state.value = model._state.value.copy(busy = false, error = errorMessage(e))
        }
    }
}
