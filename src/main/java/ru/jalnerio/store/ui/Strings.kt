/*
 * Holds the app's Russian interface text as compile-time constants, plus small functions that
 * insert a version, build code or size into fixed phrases.
 */
package ru.jalnerio.store.ui

/** All user-facing text in one place. */
internal object Strings {
    const val appName = "Updat"

    // Navigation.
    const val tabMine = "Мои"
    const val tabPublic = "Открытые"
    const val settings = "Настройки"

    // Install flow.
    const val install = "Установить"
    const val open = "Открыть"
    const val later = "Позже"
    fun updateTo(version: String) = "Обновить до $version"
    fun installed(version: String) = "Установлено $version"

    // Sign-in.
    const val signIn = "Войти"
    const val signOut = "Выйти"
    const val signInTitle = "Сборки приложений"
    const val signInText = "Войдите через Яндекс, чтобы увидеть приложения, к которым вам открыли доступ, и обновлять их."
    const val signInFailed = "Не удалось войти. Попробуйте ещё раз."

    // States.
    const val loading = "Загрузка…"
    const val retry = "Повторить"
    const val emptyMine = "Пока нет приглашений. Разработчик пришлёт письмо, когда откроет доступ."
    const val emptyPublic = "Открытых приложений пока нет."
    /**
     * Shows both the name and the numeric code, so version("1.2", 12) ends in 1.2 (12).
     */
    fun version(name: String, code: Int) = "Версия $name ($code)"
    /**
     * mb arrives as text, so the caller decides rounding and the decimal separator, and
     * size("3.5") gives 3.5 followed by the unit.
     */
    fun size(mb: String) = "$mb МБ"

    // Settings.
    const val autoUpdate = "Обновлять автоматически"
    const val wifiOnly = "Только по Wi-Fi"
    const val checkNow = "Проверить сейчас"

    // Install-permission prompt.
    const val allowInstall = "Открыть настройки"
    const val allowInstallTitle = "Разрешите установку приложений"
    /**
     * The app name is written out literally here instead of using appName, so renaming the app
     * means editing both.
     */
    const val allowInstallText = "Android спросит разрешение один раз: без него Updat не сможет ставить и обновлять приложения."
}
