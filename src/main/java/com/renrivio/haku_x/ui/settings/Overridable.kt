package com.renrivio.haku_x.ui.settings

import androidx.compose.runtime.Composable

import com.renrivio.haku_x.data.GameSetting

/**
 * A [setting] that can be overridden, with its [title] resource, the choosable [values],
 * the lookup of its [global] value and the [label] shown for each value.
 */
class Overridable(
    val setting: GameSetting,
    val title: Int,
    val values: List<Any>,
    val global: (Any) -> Any,
    val label: @Composable (Any) -> String,
)
