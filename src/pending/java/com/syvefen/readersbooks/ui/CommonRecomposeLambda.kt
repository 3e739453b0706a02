package com.syvefen.readersbooks.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Recomposition callback that replays a Common.kt composable with its captured arguments. */
class CommonRecomposeLambda(
    private val text: String,
    private val modifier: Modifier,
    private val color: Long,
    private val fontSize: Long,
    private val lines: Int,
    private val align: Int,
    private val alpha: Float,
    private val wrap: Boolean,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Each recomposition replays the same captured arguments, and only composer and flags come
     * from the caller. The argument order must match recomposeCommon.
     */
    override fun invoke(composer: Composer, flags: Int) =
        recomposeCommon(text, modifier, color, fontSize, lines, align, alpha, wrap, changed, defaults, composer, flags)
}
