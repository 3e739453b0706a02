package com.syvefen.readersbooks.ui

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

/** Clears the keep-screen-on flag of [window] when the effect is disposed. */
internal class ClearKeepScreenOn(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        // A null window is skipped. The flag is window-wide, so it is cleared even if something
        // else set it.
        window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
