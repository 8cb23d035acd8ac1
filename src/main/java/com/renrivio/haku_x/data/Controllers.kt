/*
 * Decides which connected input devices count as game pads, builds a default button and axis
 * profile for a pad from the axes and keys it reports, and keeps a Config of four player slots
 * plus saved profiles and names. Config.assign gives each "device" slot the connected pad whose
 * unit key matches, then hands the leftover pads to "auto" slots in order. profileFor looks up a
 * profile by unit key, then by model key, then falls back to defaults. load and save keep the
 * Config as JSON in the app's files directory.
 */
package com.renrivio.haku_x.data

import android.content.Context
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * External game controllers: which physical pad drives which of the four
 * emulator pad slots, and how each pad's buttons/axes map to the emulator's
 * buttons (keyed per unit or per vendor:product model).
 */
object Controllers {

    // ── Device enumeration ──────────────────────────────────────────────

    /**
     * Excludes non-pad input hardware (accelerometer/gyroscope, sensors,
     * GPIO/uinput handlers) by name, then requires a gamepad or joystick source.
     */
    fun isGameController(d: InputDevice?): Boolean {
        // A null or virtual device is rejected before its name is examined.
        if (d == null || d.isVirtual) return false
        val name = d.name?.lowercase().orEmpty()
        // The match runs on the lowercased name, so "Gyroscope" is caught too; a null name becomes
        // an empty string and passes this check.
        if (listOf("accelerometer", "gyroscope", "sensor", "gpio", "uinput")
                .any { name.contains(it) }) return false
        // Each source is masked and then compared for equality, so the device must carry every bit
        // of SOURCE_GAMEPAD or SOURCE_JOYSTICK, not just one shared bit.
        val isPad = (d.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (d.sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
        if (!isPad) return false
        // Require both primary X and Y motion axes.
        return d.getMotionRange(MotionEvent.AXIS_X) != null &&
            d.getMotionRange(MotionEvent.AXIS_Y) != null
    }

    /**
     * Ids whose device is gone by the time getDevice is called are dropped; the rest keep
     * getDeviceIds order, which is the order assign hands pads to auto slots.
     */
    fun connected(): List<InputDevice> =
        InputDevice.getDeviceIds().toList()
            .mapNotNull { InputDevice.getDevice(it) }
            .filter(::isGameController)

    /**
     * Ids print as zero-padded lowercase hex, so vendor 0x45e, product 0x28e named "Pad" gives
     * "m:045e:028e:Pad"; the "m:" and "u:" prefixes keep model and unit keys apart in one profiles
     * map.
     */
    fun modelKey(d: InputDevice) = "m:%04x:%04x:%s".format(d.vendorId, d.productId, d.name ?: "")
    fun unitKey(d: InputDevice) = "u:" + d.descriptor

    // ── Auto-mapping ────────────────────────────────────────────────────

    /**
     * Default profiles are generated from each pad's own advertised axes and keys.
     */
    private fun has(d: InputDevice?, axis: Int) = d?.getMotionRange(axis) != null
    /**
     * A missing axis or a null device gives a minimum of 0 and so counts as unsigned.
     */
    private fun signed(d: InputDevice?, axis: Int) = (d?.getMotionRange(axis)?.min ?: 0f) < 0f

    /**
     * With a null device every has check is false, so the right stick uses RX/RY, the d-pad and
     * triggers get keys only, and back gets both SELECT and BACK.
     */
    fun defaults(d: InputDevice?): PadProfile {
        // Use AXIS_Z/RZ for the right stick when both exist and Z is signed,
        // otherwise AXIS_RX/RY.
        val (rsx, rsy) = if (has(d, MotionEvent.AXIS_Z) && has(d, MotionEvent.AXIS_RZ) &&
            signed(d, MotionEvent.AXIS_Z)) MotionEvent.AXIS_Z to MotionEvent.AXIS_RZ
            else MotionEvent.AXIS_RX to MotionEvent.AXIS_RY

        val hat = has(d, MotionEvent.AXIS_HAT_X)

        // Without a reported SELECT key, KEYCODE_BACK also maps to the back button.
        val backKey = when {
            // hasKeys returns one boolean per code passed; firstOrNull takes the answer for
            // SELECT, and a null device makes this comparison false.
            d?.hasKeys(KeyEvent.KEYCODE_BUTTON_SELECT)?.firstOrNull() == true ->
                key(KeyEvent.KEYCODE_BUTTON_SELECT)
            else -> key(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BACK)
        }

        return PadProfile(
            mapOf(
                XInput.A to key(KeyEvent.KEYCODE_BUTTON_A),
                XInput.B to key(KeyEvent.KEYCODE_BUTTON_B),
                XInput.X to key(KeyEvent.KEYCODE_BUTTON_X),
                XInput.Y to key(KeyEvent.KEYCODE_BUTTON_Y),
                XInput.BLACK to key(KeyEvent.KEYCODE_BUTTON_R1),
                XInput.WHITE to key(KeyEvent.KEYCODE_BUTTON_L1),
                XInput.START to key(KeyEvent.KEYCODE_BUTTON_START),
                XInput.BACK to backKey,
                XInput.LTHUMB to key(KeyEvent.KEYCODE_BUTTON_THUMBL),
                XInput.RTHUMB to key(KeyEvent.KEYCODE_BUTTON_THUMBR),
                XInput.DPAD_UP to dpad(hat, MotionEvent.AXIS_HAT_Y, -1, KeyEvent.KEYCODE_DPAD_UP),
                XInput.DPAD_DOWN to dpad(hat, MotionEvent.AXIS_HAT_Y, 1, KeyEvent.KEYCODE_DPAD_DOWN),
                XInput.DPAD_LEFT to dpad(hat, MotionEvent.AXIS_HAT_X, -1, KeyEvent.KEYCODE_DPAD_LEFT),
                XInput.DPAD_RIGHT to dpad(hat, MotionEvent.AXIS_HAT_X, 1, KeyEvent.KEYCODE_DPAD_RIGHT),
                XInput.LT to trigger(d, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE, KeyEvent.KEYCODE_BUTTON_L2),
                XInput.RT to trigger(d, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS, KeyEvent.KEYCODE_BUTTON_R2),
                XInput.LS_X to listOf(Binding.Axis(MotionEvent.AXIS_X, 1)),
                XInput.LS_Y to listOf(Binding.Axis(MotionEvent.AXIS_Y, -1)),
                XInput.RS_X to listOf(Binding.Axis(rsx, 1)),
                XInput.RS_Y to listOf(Binding.Axis(rsy, -1)),
            ),
        )
    }

    /**
     * At most one axis is added, with the main axis preferred over alt, and the key is always
     * appended last; a pad with only AXIS_BRAKE gives [Axis(BRAKE, 1), Key(L2)].
     */
    private fun trigger(d: InputDevice?, main: Int, alt: Int, key: Int): List<Binding> = buildList {
        when {
            has(d, main) -> add(Binding.Axis(main, 1))
            has(d, alt) -> add(Binding.Axis(alt, 1))
        }
        add(Binding.Key(key))
    }

    private fun key(vararg codes: Int) = codes.map { Binding.Key(it) }

    /**
     * With a hat, the hat axis and its direction come before the key; on HAT_Y, -1 is paired with
     * up.
     */
    private fun dpad(hat: Boolean, axis: Int, dir: Int, code: Int): List<Binding> =
        if (hat) listOf(Binding.Axis(axis, dir), Binding.Key(code)) else key(code)

    /**
     * KEYCODE_BUTTON_A becomes "A"; AXIS_HAT_Y with a negative dir becomes "HAT_Y −" (U+2212), and
     * a dir of zero or more shows "+".
     */
    fun label(b: Binding): String = when (b) {
        is Binding.Key -> KeyEvent.keyCodeToString(b.code).removePrefix("KEYCODE_").replace("BUTTON_", "")
        is Binding.Axis -> MotionEvent.axisToString(b.axis).removePrefix("AXIS_") + (if (b.dir < 0) " \u2212" else " +")
    }

    // ── Persistence ─────────────────────────────────────────────────────

    data class Config(
        val slots: List<PlayerSlot> = List(4) { PlayerSlot() },
        val profiles: Map<String, PadProfile> = emptyMap(),
        val names: Map<String, String> = emptyMap(),
    ) {
        /** Live device id → emulator slot resolution. */
        fun assign(devices: List<InputDevice>): Map<Int, Int> {
            // The insertion order puts device-slot matches first, then auto-slot matches.
            val out = LinkedHashMap<Int, Int>()
            val free = devices.toMutableList()
            // Removing the claimed device from free keeps one pad from filling two slots.
            fun take(p: Int, d: InputDevice) { out[d.id] = p; free.remove(d) }
            // Explicit device assignments claim a connected device first.
            slots.forEachIndexed { p, s ->
                if (s.mode == "device") free.firstOrNull { unitKey(it) == s.key }?.let { take(p, it) }
            }
            // Auto slots take the remaining devices in list order.
            slots.forEachIndexed { p, s ->
                if (s.mode == "auto" && p !in out.values) free.firstOrNull()?.let { take(p, it) }
            }
            // Slots of any other mode, and slots with no matching or leftover pad, are absent;
            // slots [device X, auto, auto, auto] with devices [A, X] give X→0, A→1.
            return out
        }

        // Defaults are generated on each call and are never stored in profiles.
        fun profileFor(d: InputDevice): PadProfile =
            profiles[unitKey(d)] ?: (profiles[modelKey(d)] ?: defaults(d))

        fun hasUnitProfile(d: InputDevice): Boolean = profiles.containsKey(unitKey(d))

        /** Bitmask of occupied pad slots; slot 0 is always set. */
        fun padMask(devices: List<InputDevice>) =
            assign(devices).values.fold(1) { m, p -> m or (1 shl p) }

        // Slots are written as an array in list order, which load reads back by index.
        fun toJson(): JSONObject = JSONObject()
            .put("slots", JSONArray(slots.map {
                JSONObject().put("mode", it.mode).put("key", it.key).put("name", it.name)
            }))
            .put("profiles", JSONObject().also { o -> profiles.forEach { (k, v) -> o.put(k, v.toJson()) } })
            .put("names", JSONObject().also { o -> names.forEach { (k, v) -> o.put(k, v) } })
    }

    fun load(context: Context): Config {
        val f = File(context.filesDir, "controllers.json")
        // A missing file gives the default four auto slots and no profiles.
        if (!f.exists()) return Config()
        return try {
            val o = JSONObject(f.readText())
            // A missing or short slots array yields default PlayerSlots for the absent indexes;
            // entries past index 3 are ignored.
            val sa = o.optJSONArray("slots")
            Config(
                slots = (0 until 4).map { i ->
                    val s = sa?.optJSONObject(i) ?: return@map PlayerSlot()
                    // optString without a fallback yields an empty string for a missing key, so
                    // only mode gets the "auto" default.
                    PlayerSlot(s.optString("mode", "auto"), s.optString("key"), s.optString("name"))
                },
                profiles = o.optJSONObject("profiles").let { po ->
                    buildMap { po?.keys()?.asSequence()?.forEach { put(it, PadProfile.fromJson(po.getJSONObject(it))) } }
                },
                names = o.optJSONObject("names").let { no ->
                    buildMap { no?.keys()?.asSequence()?.forEach { put(it, no.getString(it)) } }
                },
            )
        } catch (e: Exception) {
            // Any parse failure discards the whole file's contents and returns the default Config.
            Config()
        }
    }

    fun save(context: Context, c: Config) {
        val f = File(context.filesDir, "controllers.json")
        val tmp = File(context.filesDir, "controllers.json.tmp")
        // The complete JSON is written to the temporary file before it is renamed to
        // controllers.json.
        tmp.writeText(c.toJson().toString()); tmp.renameTo(f)
    }
}
