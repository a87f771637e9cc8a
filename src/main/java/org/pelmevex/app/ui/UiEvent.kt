package org.pelmevex.app.ui

import androidx.annotation.StringRes

/** One-shot messages from the view model, shown by HisnApp as snack-bar text. */
sealed interface UiEvent {
    data class Message(@StringRes val message: Int, val args: List<Any> = emptyList()) : UiEvent
    data class CopiedWithTimer(@StringRes val message: Int, val seconds: Int) : UiEvent
    data class Failure(@StringRes val message: Int, val detail: String?) : UiEvent
}
