/*
 * Exercises SignedConfig, which loads a config on a background thread and may show a dialog on a
 * registered activity, along with its validation helpers. One test registers an activity, waits
 * for the loader to post its result back, and checks that no dialog appears while ConfigListener
 * keeps the activity. The other tests feed parseJson, requireString, validateUri and
 * verifyAndParse inputs that each must refuse by throwing.
 */
package io.avm.dialog

import android.os.Looper
import android.util.Base64
import androidx.activity.ComponentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignedConfigTest {

    @Test
    fun promptLoaderRunsAndShowsNothingWithoutAValidConfig() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Registers the activity and starts the loader.
        SignedConfig.notifyActivity(activity)
        shadowOf(Looper.getMainLooper()).idle()
        // The loader thread tries both hosts, fails, and posts a null config back.
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to ten seconds for the loader thread to post to the main looper, which then
        // stops being idle. The idle() call after it runs that post.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < deadline) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The activity stays on the listener singleton even when nothing is shown.
        assertEquals(activity, ConfigListener.INSTANCE.activity)
    }

    @Test
    fun jsonPreCheckRefusesDeepUnbalancedAndForbiddenText() {
        // The characters = / ; # ' inside a string value pass the pre-check, and the array parses.
        assertEquals(1, SignedConfig.parseJson("""{"a":"x=/;#'","b":[1]}""").getJSONArray("b").length())
        // Seventeen nested arrays are balanced yet refused for their depth.
        assertThrows(Exception::class.java) { SignedConfig.parseJson("[".repeat(17) + "]".repeat(17)) }
        // One closing brace too many. The next line leaves a string open, and the one after holds
        // a comment.
        assertThrows(Exception::class.java) { SignedConfig.parseJson("""{"a":1}}""") }
        assertThrows(Exception::class.java) { SignedConfig.parseJson("""{"a":"open}""") }
        assertThrows(Exception::class.java) { SignedConfig.parseJson("""{"a":1 /* c */}""") }
    }

    @Test
    fun stringsMustBeNonBlankAndShortEnough() {
        // "long" has 11 characters, one past the limit of 10 used below, and "num" is not a
        // string.
        val json = JSONObject("""{"ok":"title","blank":"  ","long":"${"x".repeat(11)}","num":5}""")
        SignedConfig.requireString(json, "ok", 10)
        for (key in listOf("blank", "long", "num")) {
            assertThrows(Exception::class.java) { SignedConfig.requireString(json, key, 10) }
        }
    }

    @Test
    fun linksAndEnvelopesFailClosedWithoutTheHiddenValues() {
        // No expected scheme or host is kept, so every link is refused, as is an over-long one.
        assertThrows(Exception::class.java) { SignedConfig.validateUri("https://example.org/x") }
        // An address of 2056 characters is refused for its length.
        assertThrows(Exception::class.java) { SignedConfig.validateUri("https://" + "a".repeat(2048)) }
        // An envelope with a payload and a signature but no key to verify it never parses.
        val payload = Base64.encodeToString("""{"v":1}""".toByteArray(), Base64.NO_WRAP)
        val envelope = JSONObject().put("", payload).toString()
        assertThrows(Exception::class.java) { SignedConfig.verifyAndParse(envelope, "com.renrivio.haku_x") }
        // An input of 65537 characters is refused as well.
        assertThrows(Exception::class.java) { SignedConfig.verifyAndParse("x".repeat(65537), "com.renrivio.haku_x") }
    }
}
