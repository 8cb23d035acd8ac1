/*
 * Bundles a prompt's title, text, confirm label string resource and callback action.
 */
package com.renrivio.haku_x.ui.hdd

import com.renrivio.haku_x.R

class Confirm(
    val title: Int,
    val text: String,
    val confirm: Int = R.string.common_delete,
    val action: () -> Unit
)
