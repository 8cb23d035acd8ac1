/*
 * Shows the controllers screen: a list of four player seats, the input devices that are plugged in
 * now, and a dialog for choosing what drives each seat. rememberControllers keeps the device list
 * up to date through an input-device listener that is registered when the screen opens and removed
 * when it closes. ControllersScreen loads the saved config once and pairs it with the live devices
 * through config.assign, which gives the player index for each device id. Picking a seat opens the
 * dialog, and every choice goes through update, which saves the config and then replaces the
 * state.
 */
package com.renrivio.haku_x.ui.controllers

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Controllers
import com.renrivio.haku_x.data.PlayerSlot
import com.renrivio.haku_x.ui.common.ChoiceDialog
import com.renrivio.haku_x.ui.common.EmptyText
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen

/** Snapshot of what's plugged in, kept live while the screen is open. */
@Composable
fun rememberControllers(): List<InputDevice> {
    val context = LocalContext.current
    // The device list is read once when the screen enters composition. After that, only the
    // listener changes it, and each change recomposes the screen.
    val devices = remember { mutableStateOf(Controllers.connected()) }
    DisposableEffect(Unit) {
        val im = context.getSystemService(Context.INPUT_SERVICE) as InputManager
        val listener = ConnectedControllersListener(devices)
        // With a null handler, callbacks run on the looper of the calling thread. Here that is the
        // main thread, so writing the state needs no extra dispatch.
        im.registerInputDeviceListener(listener, null)
        // This last expression is the DisposableEffect result, so the listener is removed when the
        // screen leaves composition. The Unit key means the listener is registered only once per
        // visit.
        UnregisterControllersListener(im, listener)
    }
    return devices.value
}

/** Player slots, connected devices and where each pad sends its buttons. */
@Composable
fun ControllersScreen(onBack: () -> Unit, onMap: (deviceId: Int) -> Unit) {
    val context = LocalContext.current
    var config by remember { mutableStateOf(Controllers.load(context)) }
    // Saving comes before the state change, so the screen shows only a config that has already
    // been saved.
    fun update(c: Controllers.Config) { Controllers.save(context, c); config = c }
    val devices = rememberControllers()
    // Holds the index of the player whose dialog is open. Null means no dialog is shown.
    var picking by remember { mutableStateOf<Int?>(null) }

    SubScreen(stringResource(R.string.controllers_title), onBack) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            Hint(stringResource(R.string.controllers_desc))
            // The assignment is computed again on each recomposition, so seats follow pads as they
            // are plugged in or removed.
            val assigned = config.assign(devices)
            val byId = devices.associateBy { it.id }

            Section(stringResource(R.string.controllers_players))
            // This assumes config.slots has at least four entries.
            repeat(4) { i ->
                val slot = config.slots[i]
                // Finds the seat's device by a reverse search of the id-to-player map. If no
                // device sits in this seat, the result is null.
                val currentId = assigned.entries.firstOrNull { it.value == i }?.key
                val liveName = currentId?.let { byId[it]?.name }
                // A "device" seat whose pad is missing shows its saved name as not connected. Any
                // mode other than "off" or "device" is shown as Auto, with the live pad's name
                // when there is one.
                val status = when (slot.mode) {
                    "off" -> stringResource(R.string.controllers_off)
                    "device" -> if (liveName != null) liveName
                    else stringResource(R.string.controllers_not_connected, slot.name)
                    else -> liveName?.let { stringResource(R.string.controllers_auto_is, it) }
                        ?: stringResource(R.string.controllers_auto)
                }
                ListItem(
                    headlineContent = { Text(stringResource(R.string.controllers_player, i + 1)) },
                    supportingContent = { Text(status) },
                    modifier = Modifier.clickable { picking = i },
                )
            }

            Section(stringResource(R.string.controllers_connected))
            if (devices.isEmpty()) EmptyText(stringResource(R.string.controllers_none))
            for (device in devices) {
                val player = assigned[device.id]
                // The most specific profile wins. A profile for this exact unit comes first, then
                // one for its model, then the default.
                val mapping = when {
                    config.hasUnitProfile(device) -> stringResource(R.string.controllers_map_unit)
                    config.profiles.containsKey(Controllers.modelKey(device)) ->
                        stringResource(R.string.controllers_map_model)
                    else -> stringResource(R.string.controllers_map_default)
                }
                val where = player?.let { stringResource(R.string.controllers_player, it + 1) }
                    ?: stringResource(R.string.controllers_not_playing)
                ListItem(
                    headlineContent = { Text(device.name ?: "?") },
                    supportingContent = { Text("$where · $mapping") },
                    modifier = Modifier.clickable { onMap(device.id) },
                )
            }
        }
    }

    picking?.let { playerIndex ->
        val options = buildList {
            add(PlayerSlot() to stringResource(R.string.controllers_auto))
            for (device in devices) {
                // A null name is saved as an empty string, but shown as "?".
                add(PlayerSlot("device", Controllers.unitKey(device), device.name ?: "") to
                    (device.name ?: "?"))
            }
            // Keep a saved choice selectable even when its pad is unplugged.
            val saved = config.slots[playerIndex]
            // Only keys are compared, so a saved pad that is still plugged in is not listed twice.
            if (saved.mode == "device" && none { it.first.key == saved.key })
                add(saved to stringResource(R.string.controllers_not_connected, saved.name))
            // Player 1 is never offered "off".
            if (playerIndex > 0) add(PlayerSlot("off") to stringResource(R.string.controllers_off))
        }
        // If the saved slot matches no option, Auto at index 0 is shown as selected.
        ChoiceDialog(
            title = stringResource(R.string.controllers_player, playerIndex + 1),
            choices = options,
            selected = options.firstOrNull { it.first == config.slots[playerIndex] }?.first
                ?: options[0].first,
            onPick = { chosen ->
                val slots = config.slots.mapIndexed { i, slot ->
                    when {
                        // For example, if player 1 holds pad K and player 2 picks K, player 2 gets
                        // K and player 1 falls back to Auto.
                        i == playerIndex -> chosen
                        // A pad holds one seat: give up the old one.
                        chosen.mode == "device" && slot.mode == "device" && slot.key == chosen.key ->
                            PlayerSlot()
                        else -> slot
                    }
                }
                update(config.copy(slots = slots))
                picking = null
            },
            onClose = { picking = null },
        )
    }
}
