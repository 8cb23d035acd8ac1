/*
 * Checks SaveStateStore, which keeps save-state slots and their thumbnails in a per-game folder
 * named by a hash of the game key. prepare() must run before writing to a new store. A store
 * opened with a document URI also adopts the legacy folder hashed from that URI, keeping the newer
 * file of each slot.
 */
package com.renrivio.haku_x.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SaveStateStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun slotsAreSavedListedAndDeleted() {
        // A null URI means there is no legacy folder to adopt.
        val store = SaveStateStore(context, "4D530064.1", null)
        // Creates the store's folder so the slot files below can be written.
        store.prepare()
        store.state(3).writeText("three")
        store.state(1).writeText("one")
        store.thumb(1).writeText("jpg")
        // An extra "blobs" folder, checked below to see when delete clears it.
        File(store.dir, "blobs").mkdirs()

        // Slots come back in ascending order, and thumbnails don't add entries.
        assertEquals(listOf(1, 3), store.saved())
        store.delete(1)
        assertEquals(listOf(3), store.saved())
        // Deleting a slot also removes its thumbnail.
        assertFalse(store.thumb(1).exists())
        // "blobs" survives while slot 3 still exists; deleting the last slot removes it.
        assertTrue(File(store.dir, "blobs").isDirectory)
        store.delete(3)
        assertFalse(File(store.dir, "blobs").exists())
        // slotOf reads the slot number back from a state file's path.
        assertEquals(3, SaveStateStore.slotOf(store.state(3).path))
    }

    @Test
    fun legacyFolderIsAdoptedNewerStateWinning() {
        val uri = "content://x/document/game.iso"
        // The legacy folder is named by the hash of the document URI, not the game key.
        val old = File(context.filesDir, "native/states/${SaveStateStore.hash(uri)}").apply { mkdirs() }
        // Old slot 1 is older than the new slot 1 below (1000 vs 2000 ms); old slot 2 has no
        // competitor.
        File(old, "slot1.hxs").apply { writeText("old one"); setLastModified(1_000) }
        File(old, "slot2.hxs").apply { writeText("old two"); setLastModified(5_000_000) }
        File(old, "slot2.jpg").writeText("old thumb")
        val kept = SaveStateStore(context, "weird key/with spaces", null)
        kept.prepare()
        kept.state(1).apply { writeText("new one"); setLastModified(2_000) }

        // Passing the URI makes the constructor merge the legacy folder into the key's folder.
        val store = SaveStateStore(context, "weird key/with spaces", uri)

        // The folder name is the key's hash, so spaces and the slash in the key still yield one
        // folder name.
        assertEquals(SaveStateStore.hash("weird key/with spaces"), store.dir.name)
        // The newer file wins: the existing "new one" (2000 ms) beats "old one" (1000 ms).
        assertEquals("new one", store.state(1).readText())
        assertEquals("old two", store.state(2).readText())
        assertEquals("old thumb", store.thumb(2).readText())
        // The legacy folder is deleted once it has been adopted.
        assertFalse(old.exists())
    }
}
