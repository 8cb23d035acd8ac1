package com.renrivio.haku_x.ui.driver

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.GpuDriverHelper.DriverMetadata
import com.renrivio.haku_x.R
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.common.DeleteButton
import com.renrivio.haku_x.ui.common.EmptyText
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.common.notify

/**
 * The system driver and the added driver packages: choose one, add one from a zip, delete one.
 * A driver in use whose package is gone is shown apart, so it can be removed.
 */
@Composable
fun GpuDriverScreen(onBack: () -> Unit, vm: GpuDriverViewModel = viewModel()) {
    val state by vm.state.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The driver waiting for the delete confirmation; the orphan is confirmed the same way.
    var deleting by remember { mutableStateOf<DriverMetadata?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.add(uri)
    }

    // The snackbar runs in the screen's scope, so clearing the notice doesn't cut it short.
    LaunchedEffect(notice) {
        notice?.let { snackbar.notify(scope, it); vm.noticeShown() }
    }

    val idle = !state.loading && !state.busy
    SubScreen(
        title = stringResource(R.string.settings_gpu_driver_title),
        onBack = onBack,
        snackbarHostState = snackbar,
    ) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize()) {
            item {
                if (!idle) LinearProgressIndicator(Modifier.fillMaxWidth())
                Hint(stringResource(R.string.gpu_driver_desc))
            }
            item {
                val useSystem = remember(vm) { UseSystemDriverClick(vm) }
                DriverRow(
                    stringResource(R.string.gpu_driver_system_choice),
                    stringResource(R.string.gpu_driver_system_desc),
                    selected = state.inUse == null && state.orphan == null,
                    enabled = idle,
                    onClick = useSystem,
                )
            }
            item { Section(stringResource(R.string.gpu_driver_section)) }
            state.orphan?.let { o ->
                item {
                    DriverRow(GpuDriverViewModel.label(o), stringResource(R.string.gpu_driver_orphan),
                        selected = true, enabled = idle, onClick = {}, onDelete = { deleting = o })
                }
            }
            if (state.drivers.isEmpty() && state.orphan == null && !state.loading) {
                item { EmptyText(stringResource(R.string.gpu_driver_no_package)) }
            }
            items(state.drivers, key = { it.path.orEmpty() }) { d ->
                DriverRow(
                    GpuDriverViewModel.label(d),
                    details(d),
                    selected = d.path == state.inUse,
                    enabled = idle,
                    onClick = { vm.use(d) },
                    onDelete = { deleting = d },
                )
            }
            item {
                ActionItem(
                    title = stringResource(R.string.gpu_driver_add),
                    description = stringResource(R.string.gpu_driver_add_desc),
                    icon = Icons.Filled.Add,
                    onClick = { if (idle) pick.launch(arrayOf("application/zip", "application/octet-stream")) },
                )
            }
        }
    }

    deleting?.let { d ->
        val orphan = d === state.orphan
        ConfirmDialog(
            title = stringResource(R.string.gpu_driver_delete),
            text = stringResource(
                if (orphan || d.path == state.inUse) R.string.gpu_driver_delete_text_in_use else R.string.gpu_driver_delete_text
            ),
            confirm = stringResource(R.string.common_delete),
            onConfirm = {
                deleting = null
                if (orphan) vm.deleteOrphan() else vm.delete(d)
            },
            onDismiss = { deleting = null },
        )
    }
}

/** Version and author, each on its own line when the package names them. */
@Composable
private fun details(d: DriverMetadata): String? {
    val version = d.driverVersion?.let { stringResource(R.string.gpu_driver_version) + " " + it }
    val by = d.author?.let { stringResource(R.string.gpu_driver_by, it) }
    return listOfNotNull(version, by).joinToString("\n").ifEmpty { null }
}

@Composable
private fun DriverRow(
    title: String,
    description: String?,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = description?.let { { Text(it) } },
        leadingContent = { RadioButton(selected = selected, onClick = null, enabled = enabled) },
        trailingContent = onDelete?.let { { DeleteButton(it) } },
        modifier = Modifier.selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
    )
}
