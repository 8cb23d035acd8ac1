/*
 * Supplies a text-field decoration that draws the search field around the inner input, using the
 * given interaction source and shape.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable

internal class SearchFieldDecorator(
    private val state: TextFieldState,
    private val interaction: MutableInteractionSource,
    private val shape: RoundedCornerShape,
) : TextFieldDecorator {
    /**
     * Converts the current text to a String on each composition and passes it, with the inner
     * field, to SearchDecoration.
     */
    @Composable
    override fun Decoration(innerTextField: @Composable () -> Unit) =
        SearchDecoration(state.text.toString(), innerTextField, interaction, shape)
}
