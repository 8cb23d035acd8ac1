/*
 * Keeps per-input binding lists plus stick deadzones and a threshold, and round-trips them through
 * JSON keyed by XInput name. swapFaceButtons builds a copy with the face-button bindings
 * exchanged.
 */
package com.renrivio.haku_x.data

import org.json.JSONArray
import org.json.JSONObject

data class PadProfile(
    val bind: Map<XInput, List<Binding>>,
    val deadzoneL: Float = 0f,
    val deadzoneR: Float = 0f,
    val threshold: Float = 0.5f,
) {
    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("deadzoneL", deadzoneL.toDouble())
        o.put("deadzoneR", deadzoneR.toDouble())
        o.put("threshold", threshold.toDouble())
        val b = JSONObject()
        // Each binding is stored as its encoded string.
        for ((input, list) in bind) b.put(input.name, JSONArray(list.map { it.encode() }))
        o.put("bind", b)
        return o
    }

    /** A copy with the a/b and x/y bindings swapped. */
    fun swapFaceButtons(): PadProfile {
        val bind = bind.toMutableMap()
        fun swap(a: XInput, b: XInput) {
            val ba = bind[a]; val bb = bind[b]
            // An absent binding is removed rather than stored, so an unbound input stays unbound
            // after the swap.
            if (bb != null) bind[a] = bb else bind.remove(a)
            if (ba != null) bind[b] = ba else bind.remove(b)
        }
        swap(XInput.A, XInput.B)
        swap(XInput.X, XInput.Y)
        return copy(bind = bind)
    }

    companion object {
        fun fromJson(o: JSONObject): PadProfile {
            val b = o.optJSONObject("bind") ?: JSONObject()
            // A linked map keeps inputs in XInput.entries order.
            val bind = linkedMapOf<XInput, List<Binding>>()
            for (input in XInput.entries) {
                // Inputs without an array in the JSON are left unbound.
                val arr = b.optJSONArray(input.name) ?: continue
                val list = mutableListOf<Binding>()
                // Strings that decode to null are dropped; the remaining entries keep their order.
                for (i in 0 until arr.length()) Binding.decode(arr.optString(i))?.let { list += it }
                bind[input] = list
            }
            // Missing numeric fields fall back to the same defaults as the constructor.
            return PadProfile(
                bind,
                o.optDouble("deadzoneL", 0.0).toFloat(),
                o.optDouble("deadzoneR", 0.0).toFloat(),
                o.optDouble("threshold", 0.5).toFloat(),
            )
        }
    }
}
