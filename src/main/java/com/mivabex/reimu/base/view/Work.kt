package com.mivabex.reimu.base.view

import kotlinx.coroutines.CoroutineScope

/**
 * The blocks of one BaseViewModel.startWork call. A hook returning true replaces the view
 * model's default handler.
 */
class Work {
    /**
     * Each default returns false, so a hook left unset keeps the view model's default handling.
     */
    var funcOnStart: () -> Boolean = { false }
    /**
     * Runs inside a coroutine scope; the default does nothing.
     */
    var funcWork: suspend CoroutineScope.() -> Unit = {}
    var funcOnError: (Exception) -> Boolean = { false }
    var funcOnFinally: () -> Boolean = { false }

    fun onStart(block: () -> Boolean) {
        funcOnStart = block
    }

    fun work(block: suspend CoroutineScope.() -> Unit) {
        funcWork = block
    }

    fun onError(block: (Exception) -> Boolean) {
        funcOnError = block
    }

    fun onFinally(block: () -> Boolean) {
        funcOnFinally = block
    }
}
