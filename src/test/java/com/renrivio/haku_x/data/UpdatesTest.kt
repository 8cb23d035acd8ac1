/*
 * Checks the update flow against a local feed server: check reads release.json, reports a release
 * only when it is newer than the installed version and mirrors the result in Updates.available.
 * download fetches the release's APK with progress callbacks. The server listens on the port of
 * BuildConfig.UPDATE_FEED, so each call must run inside withFeed while the server is up.
 */
package com.renrivio.haku_x.data

import FeedServer
import com.renrivio.haku_x.BuildConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.net.URL
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    /** Puts a release on the feed's folder (the installed version is the manifest's 1.2.0). */
    private fun release(dir: File, version: String, apk: ByteArray = ByteArray(1)) {
        // The release points to "hakuX.apk" in the same folder.
        File(dir, "release.json").writeText("""{"version": "$version", "notes": "Faster.", "apk": "hakuX.apk"}""")
        File(dir, "hakuX.apk").writeBytes(apk)
    }

    /**
     * Starts the feed server on the port from BuildConfig.UPDATE_FEED, runs the suspend block, and
     * always stops the server, even when the block throws.
     */
    private fun <T> withFeed(dir: File, block: suspend () -> T): T {
        val server = FeedServer.start(dir, URL(BuildConfig.UPDATE_FEED).port)
        try { return runBlocking { block() } } finally { server.stop(0) }
    }

    @Test
    fun checkFindsOnlyANewerReleaseAndFailsWithTheFeedDown() {
        val dir = tmp.newFolder()
        // "1.10" is newer than the installed 1.2.0 because parts compare as numbers, 10 > 2, not
        // as text.
        release(dir, "1.10")
        val newer = withFeed(dir) { Updates.check(app) }!!
        assertEquals(listOf("1.10", "Faster."), listOf(newer.version, newer.notes))
        // A successful check also publishes the release in available.
        assertEquals(newer, Updates.available.value)

        release(dir, "1.2")
        // "1.2" counts as the same as 1.2.0, so no update is found and available is cleared.
        assertNull(withFeed(dir) { Updates.check(app) })
        assertNull(Updates.available.value)

        // With no server running, check throws IOException, while checkAtStart returns null
        // instead.
        assertThrows(IOException::class.java) { runBlocking { Updates.check(app) } }
        assertNull(runBlocking { Updates.checkAtStart(app) })
    }

    @Test
    fun downloadReportsProgressToTheWholeApk() {
        val dir = tmp.newFolder()
        // A fixed seed gives the same 300,000 bytes each run.
        val bytes = Random(3).nextBytes(300_000)
        release(dir, "2.0", bytes)
        val progress = mutableListOf<Pair<Long, Long>>()

        val apk = withFeed(dir) { Updates.download(app, Updates.check(app)!!) { d, t -> progress += d to t } }

        assertArrayEquals(bytes, apk.readBytes())
        // The last callback reports the whole APK as both done and total.
        assertEquals(300_000L to 300_000L, progress.last())
        // More than one callback shows progress is reported during the transfer, not only at the
        // end.
        assertEquals(true, progress.size > 1)
    }
}
