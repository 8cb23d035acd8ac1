package com.renrivio.haku_x.ui.settings

import android.text.format.DateUtils
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R

// A null offset means the phone's own clock is used; otherwise the adjusted time is shown.
@Composable
fun clockLabel(offset: Long?): String = if (offset == null) {
    stringResource(R.string.settings_clock_phone)
} else {
    // Offset is in milliseconds; read during composition, so the time refreshes only on
    // recomposition.
    val now = System.currentTimeMillis() + offset
    // Formatted per the context's locale.
    stringResource(R.string.settings_clock_set, DateUtils.formatDateTime(LocalContext.current, now, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME))
}
