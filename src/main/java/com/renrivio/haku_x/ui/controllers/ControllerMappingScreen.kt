/*
 * Edits the controller profile of one input device and writes each change to stored config as soon
 * as it is made. Composable state holds the loaded config, the profile in effect, whether a Unit
 * profile is used, and the capture and live-test flags. Only store and reset assign config, and
 * both save it and then refresh the profile. A listener installed on InputCapture feeds every
 * event from this device into a PadState. It then turns the event into a binding through captured
 * while a control is being captured, or renders the pad output through describe during the live
 * test.
 */
package com.renrivio.haku_x.ui.controllers

import android.os.SystemClock
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Binding
import com.renrivio.haku_x.data.Controllers
import com.renrivio.haku_x.data.PadOut
import com.renrivio.haku_x.data.PadProfile
import com.renrivio.haku_x.data.PadState
import com.renrivio.haku_x.data.XInput
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.EmptyText
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.common.SwitchItem
import kotlin.math.abs
import kotlinx.coroutines.delay

/** String resources naming each virtual control. */
private val INPUT_NAMES = mapOf(
    XInput.A to R.string.xinput_a,
    XInput.B to R.string.xinput_b,
    XInput.X to R.string.xinput_x,
    XInput.Y to R.string.xinput_y,
    XInput.BLACK to R.string.xinput_black,
    XInput.WHITE to R.string.xinput_white,
    XInput.START to R.string.xinput_start,
    XInput.BACK to R.string.xinput_back,
    XInput.LTHUMB to R.string.xinput_lthumb,
    XInput.RTHUMB to R.string.xinput_rthumb,
    XInput.DPAD_UP to R.string.xinput_dpad_up,
    XInput.DPAD_DOWN to R.string.xinput_dpad_down,
    XInput.DPAD_LEFT to R.string.xinput_dpad_left,
    XInput.DPAD_RIGHT to R.string.xinput_dpad_right,
    XInput.LT to R.string.xinput_lt,
    XInput.RT to R.string.xinput_rt,
    XInput.LS_X to R.string.xinput_ls_x,
    XInput.LS_Y to R.string.xinput_ls_y,
    XInput.RS_X to R.string.xinput_rs_x,
    XInput.RS_Y to R.string.xinput_rs_y,
)

/**
 * The mapping screen for one physical device: pick a control, capture a key
 * press or stick movement to bind it, tune deadzones, or reset — as a Unit
 * profile (this device only) or a Model profile (every device of the same
 * model).
 */
@Composable
fun ControllerMappingScreen(deviceId: Int, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val device = InputDevice.getDevice(deviceId)
    // Loaded once and kept across recompositions; after that it changes only through store and
    // reset.
    var config by remember { mutableStateOf(Controllers.load(ctx)) }
    // Starts true only when the device exists and the config already holds a Unit profile for it.
    var ownUnit by remember { mutableStateOf(device != null && config.hasUnitProfile(device)) }
    var profile by remember {
        // When the device has disappeared, a default profile fills the screen state.
        mutableStateOf(device?.let { config.profileFor(it) } ?: Controllers.defaults(null))
    }
    /** Control currently being captured — events route to binding capture while set. */
    var capturing by remember { mutableStateOf<XInput?>(null) }
    /** Axis values at the moment capture began; a stick binding needs a
     *  movement away from these. */
    var rest by remember { mutableStateOf(FloatArray(0)) }
    /** Live test readout of the current pad output. */
    var liveInfo by remember { mutableStateOf("") }
    var testing by remember { mutableStateOf(false) }
    // Uptime in milliseconds of the last event seen during the live test; the timeout loop
    // measures from it.
    var lastInput by remember { mutableLongStateOf(0L) }
    // Accumulates key and motion state across events and survives recomposition; its axes also
    // supply the rest snapshot when capture starts.
    val pad = remember { PadState() }

    // Does nothing when the device is gone. Otherwise it writes p under the Unit or Model key,
    // records the device name under the same key, saves, and makes p the shown profile.
    fun store(p: PadProfile, unit: Boolean = ownUnit) {
        val dev = device ?: return
        // Any Unit profile is dropped first, so saving as Model takes effect
        // for this device.
        var profiles = config.profiles.toMutableMap()
        var names = config.names.toMutableMap()
        profiles.remove(Controllers.unitKey(dev))
        val key = if (unit) Controllers.unitKey(dev) else Controllers.modelKey(dev)
        profiles[key] = p
        // A device without a name is recorded with an empty string.
        names[key] = dev.name ?: ""
        config = config.copy(profiles = profiles, names = names)
        Controllers.save(ctx, config)
        profile = p
    }

    // Removes only the profile for the current scope. It then recomputes ownUnit and the effective
    // profile, so the switch and rows show whatever now applies to this device.
    fun reset() {
        val dev = device ?: return
        val key = if (ownUnit) Controllers.unitKey(dev) else Controllers.modelKey(dev)
        config = config.copy(profiles = config.profiles - key, names = config.names - key)
        Controllers.save(ctx, config)
        ownUnit = config.hasUnitProfile(dev)
        profile = config.profileFor(dev)
    }

    // Keyed on deviceId, so the listener is installed again if the id changes. Returning false
    // leaves an event to other handlers, and returning true consumes it.
    DisposableEffect(deviceId) {
        InputCapture.listener = listener@{ ev ->
            if (ev.deviceId != deviceId) return@listener false
            // The pad is updated before the capture and test checks, so its axes stay current for
            // the next rest snapshot even when neither mode is active.
            when (ev) {
                is KeyEvent -> pad.onKey(ev)
                is MotionEvent -> pad.onMotion(ev)
            }
            val cap = capturing
            if (cap != null) {
                val binding = captured(ev, cap, rest)
                if (binding != null) {
                    // The new binding replaces any existing bindings for that control with a
                    // single-element list. Capture ends only once an event yields a binding.
                    store(profile.copy(bind = profile.bind + (cap to listOf(binding))))
                    capturing = null
                }
                return@listener true // consume every event while capturing
            }
            if (testing) {
                // The readout is rebuilt on every event from this device.
                liveInfo = describe(pad.compute(profile))
                lastInput = SystemClock.uptimeMillis()
                return@listener true
            }
            false
        }
        ClearInputCapture()
    }

    // The live test turns itself off after 4 seconds without input.
    LaunchedEffect(testing) {
        // Runs only while testing and restarts whenever the flag toggles. Because it checks every
        // 500 ms, the test ends between about 4.0 and 4.5 seconds after the last input.
        while (testing) {
            delay(500)
            if (SystemClock.uptimeMillis() - lastInput > 4_000) {
                testing = false
                liveInfo = ""
            }
        }
    }
    // Back cancels capture only while a control is being captured; otherwise Back is left to other
    // handlers.
    BackHandler(enabled = capturing != null) { capturing = null }

    Box(Modifier.fillMaxSize()) {
    SubScreen(stringResource(R.string.controllers_mapping_title), onBack,
        device?.name) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()),
        ) {
            // Leaving the content lambda early means nothing but the message is shown for a
            // missing device.
            if (device == null) {
                EmptyText(stringResource(R.string.controllers_gone))
                return@SubScreen
            }
            ListItem(
                headlineContent = { Text(stringResource(R.string.controllers_test)) },
                modifier = Modifier.clickable {
                    testing = !testing
                    liveInfo = ""
                    // Resets the timestamp so the timeout counts from this tap rather than from
                    // older input.
                    lastInput = SystemClock.uptimeMillis()
                },
                supportingContent = {
                    Text(
                        if (testing) liveInfo.ifEmpty {
                            stringResource(R.string.controllers_test_idle)
                        } else stringResource(R.string.controllers_test_off),
                    )
                },
            )
            // Saves the current profile under the newly chosen scope. Turning the switch off drops
            // the Unit profile and writes the profile as the Model profile, which affects every
            // device of that model.
            SwitchItem(
                title = stringResource(R.string.controllers_own),
                description = stringResource(R.string.controllers_own_desc),
                checked = ownUnit,
                onChange = {
                    ownUnit = it
                    store(profile, unit = it)
                },
            )
            ActionItem(
                stringResource(R.string.controllers_reset),
                stringResource(R.string.controllers_reset_desc),
                null,
            ) { reset() }
            // Swaps the face button bindings of the current profile.
            ActionItem(
                stringResource(R.string.controllers_swap_face),
                null,
                null,
            ) { store(profile.swapFaceButtons()) }
            Section(stringResource(R.string.controllers_inputs))
            // Adds one row per XInput entry. getValue throws for an entry missing from
            // INPUT_NAMES, so the map must cover every entry.
            XInput.entries.forEach { input ->
                val binds = profile.bind[input].orEmpty()
                ListItem(
                    headlineContent = { Text(stringResource(INPUT_NAMES.getValue(input))) },
                    supportingContent = {
                        Text(
                            binds.joinToString(" / ") {
                                // Several bindings for one control are shown joined by slashes.
                                Controllers.label(it)
                            }.ifEmpty { stringResource(R.string.controllers_unbound) },
                        )
                    },
                    modifier = Modifier.clickable {
                        // The axis values at tap time become the baseline that a stick movement
                        // must leave. The live test is switched off so the readout does not run
                        // alongside capture.
                        rest = pad.axes.copyOf()
                        testing = false
                        capturing = input
                    },
                )
            }
            Section(stringResource(R.string.controllers_sticks))
            // Deadzones range from 0 to 0.5 and the threshold from 0.10 to 0.90; each slider saves
            // through store only when the value is committed.
            LabeledSlider(stringResource(R.string.controllers_deadzone_l),
                profile.deadzoneL, 0f..0.5f) { store(profile.copy(deadzoneL = it)) }
            LabeledSlider(stringResource(R.string.controllers_deadzone_r),
                profile.deadzoneR, 0f..0.5f) { store(profile.copy(deadzoneR = it)) }
            LabeledSlider(stringResource(R.string.controllers_threshold),
                profile.threshold, 0.10f..0.90f) { store(profile.copy(threshold = it)) }
        }
    }

    // Capture dialog — tap the scrim or press Back to cancel.
    capturing?.let { input ->
        val scrim = remember { MutableInteractionSource() }
        // Drawn after SubScreen inside the same Box, so the scrim covers the whole screen;
        // indication null suppresses the ripple on the scrim.
        Box(
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.32f))
                .clickable(interactionSource = scrim, indication = null) { capturing = null },
            contentAlignment = Alignment.Center,
        ) {
            val shape = MaterialTheme.shapes.extraLarge
            val dialogSource = remember { MutableInteractionSource() }
            Surface(
                shape = shape,
                tonalElevation = 6.dp,
                // Consume clicks inside the dialog so they don't reach the scrim.
                modifier = Modifier.widthIn(max = 560.dp).padding(24.dp)
                    .clickable(interactionSource = dialogSource, indication = null) { },
            ) {
                Column(Modifier.padding(24.dp)) {
                    Text(stringResource(INPUT_NAMES.getValue(input)),
                        style = MaterialTheme.typography.headlineSmall)
                    // Stick controls get their own prompt text; the device name is passed as a
                    // format argument, or an empty string if the device is gone.
                    Text(
                        stringResource(
                            if (input.stick) R.string.controllers_capture_stick
                            else R.string.controllers_capture,
                            device?.name ?: "",
                        ),
                        modifier = Modifier.padding(top = 16.dp, bottom = 24.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(
                        Modifier.align(Alignment.End),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        TextButton(onClick = { capturing = null }) {
                            Text(stringResource(android.R.string.cancel))
                        }
                        // Removes the control from the bind map entirely, leaving it unbound, and
                        // closes the dialog.
                        TextButton(onClick = {
                            store(profile.copy(bind = profile.bind - input))
                            capturing = null
                        }) { Text(stringResource(R.string.controllers_clear)) }
                    }
                }
            }
        }
    }
    }
}

/** One labeled tuning slider; left/right arrow keys step the value and
 *  commit it on release. */
@Composable
private fun LabeledSlider(
    title: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onDone: (Float) -> Unit,
) {
    // Keyed on value, so the local copy resets whenever the stored value changes, for example
    // after a reset.
    var v by remember(value) { mutableStateOf(value) }
    Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
        // The label shows the pending value with two decimals while dragging, before it is
        // committed.
        Text(String.format("$title: %.2f", v), style = MaterialTheme.typography.bodyMedium)
        Slider(
            value = v,
            onValueChange = { v = it },
            onValueChangeFinished = { onDone(v) },
            valueRange = range,
            modifier = Modifier.onKeyEvent { ev ->
                val delta = when (ev.key) {
                    Key.DirectionLeft -> -0.01f
                    Key.DirectionRight -> 0.01f
                    else -> return@onKeyEvent false
                }
                // Step on key down, commit on any other key event type.
                // Arrow keys are always consumed.
                if (ev.type == KeyEventType.KeyDown) {
                    // Each key-down steps by 0.01 within the range. For example, 0.50 in 0..0.5
                    // plus 0.01 gives 0.51, which is clamped back to 0.50.
                    v = (v + delta).coerceIn(range)
                } else {
                    // A key-up ends the step and saves the value, so holding the key steps
                    // repeatedly and commits once.
                    onDone(v)
                }
                true
            },
        )
    }
}

/** Turns one input event into a binding, or null to keep waiting: keys bind
 *  on first press (the key code), stick controls bind on movement away from
 *  rest (that axis and that direction). */
private fun captured(ev: InputEvent, input: XInput, rest: FloatArray): Binding? = when (ev) {
    is KeyEvent -> if (!input.stick && ev.action == KeyEvent.ACTION_DOWN && ev.repeatCount == 0) {
        Binding.Key(ev.keyCode)
    } else null
    is MotionEvent -> if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
        // A value of -1 means no axis has moved away from rest yet.
        var best = -1
        var bestVal = 0f
        // The array index is used directly as the axis id passed to getAxisValue. For example, if
        // rest[1] is 0.02 and the axis now reads -0.70, the difference is -0.72, which yields
        // Axis(1, -1).
        for (i in rest.indices) {
            val d = ev.getAxisValue(i) - rest[i]
            if (abs(d) > abs(bestVal)) {
                bestVal = d
                best = i
            }
        }
        // Movements below 0.6 from rest keep the capture waiting. The motion branch does not check
        // input.stick, so non-stick controls can also take an axis binding.
        if (best >= 0 && abs(bestVal) >= 0.6f) {
            Binding.Axis(best, if (bestVal < 0) -1 else 1)
        } else null
    } else null
    else -> null
}

/** What a PadOut holds, for the live test readout. */
private fun describe(out: PadOut): String {
    // Raw output values are divided by 32767 to show a fraction; for example, 16384 shows as 0.50.
    fun stick(x: Int, y: Int) =
        String.format("(%.2f, %.2f)", x / 32767f, y / 32767f)

    return buildList {
        // Active non-stick controls are listed by enum name. Each stick appears only when either
        // of its axes is nonzero, so an idle pad gives an empty string.
        for (input in XInput.entries) if (!input.stick && out.active(input)) add(input.name)
        if (out.lx != 0 || out.ly != 0) add("LS ${stick(out.lx, out.ly)}")
        if (out.rx != 0 || out.ry != 0) add("RS ${stick(out.rx, out.ry)}")
    }.joinToString("  ")
}
