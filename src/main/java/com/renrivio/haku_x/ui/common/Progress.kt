package com.renrivio.haku_x.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Done over total, or null while the total is unknown (an indeterminate bar). */
fun fractionOf(done: Long, total: Long): Float? =
    if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else null

fun fractionOf(done: Int, total: Int): Float? = fractionOf(done.toLong(), total.toLong())

/** A progress bar with an optional line telling what is being done. */
@Composable
fun ProgressBlock(fraction: Float?, what: String?) {
    Column(Modifier.fillMaxWidth()) {
        if (fraction == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
        }
        if (what != null) {
            Spacer(Modifier.height(8.dp))
            Text(what, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
