/*
 * Checks that UpdateDialog downloads and installs a release whose APK sits beside the build's feed
 * URL. The first download fails because nothing serves the feed. A FeedServer is then started on
 * the feed's port, and the retry runs to dismissal. The test asserts the saved bytes in the cache,
 * named by version, and an installer session for the app's own package.
 */
package com.renrivio.haku_x.ui.update

import FeedServer
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renrivio.haku_x.BuildConfig
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.theme.HakuXTheme
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    @get:Rule val rule = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun downloadFailsWithTheFeedDownThenRetryHandsTheApkToTheInstaller() {
        val feed = URL(BuildConfig.UPDATE_FEED)
        // 200,000 seeded random bytes, so the byte-for-byte comparison catches truncation or
        // corruption.
        val bytes = Random(5).nextBytes(200_000)
        val dir = tmp.newFolder().apply { File(this, "hakuX.apk").writeBytes(bytes) }
        // The APK URL resolves against the feed URL, so it shares the feed's host and port.
        val release = Updates.Release("2.0", "Faster.", URL(feed, "hakuX.apk").toString())
        var dismissed = false
        rule.setContent { HakuXTheme { UpdateDialog(release) { dismissed = true } } }

        // Nothing serves the feed yet: the error shows and the button offers another try.
        rule.onNodeWithText("Download").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Try again").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Download failed", substring = true).assertExists()

        val server = FeedServer.start(dir, feed.port)
        try {
            rule.onNodeWithText("Try again").performClick()
            // The dismissal callback signals that the download has finished and been handed to the
            // installer.
            rule.waitUntil(10_000) { dismissed }
        } finally {
            server.stop(0)
        }
        // The cached file name carries the release version, here 2.0.
        assertArrayEquals(bytes, File(app.cacheDir, "updates/hakuX-2.0.apk").readBytes())
        val sessions = app.packageManager.packageInstaller.allSessions
        // Exactly one installer session exists, and it belongs to the app's own package.
        assertEquals(listOf(app.packageName), sessions.map { it.appPackageName })
    }
}
