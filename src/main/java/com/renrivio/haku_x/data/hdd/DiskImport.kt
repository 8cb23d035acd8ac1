package com.renrivio.haku_x.data.hdd

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

/** Brings a previous console's hard disk image into the emulated hard disk. */
object DiskImport {

    /** What the import copied, and what re-signing did (null when it didn't run). */
    class Outcome(val result: XboxHdd.Result, val resign: SaveResigner.Report?)

    /**
     * Opens the image in [file], or else the document [uri], as qcow2 or raw, hands it to [block]
     * and closes it after. Failures are thrown.
     */
    fun <T> open(context: Context, file: File?, uri: Uri?, block: (DiskImage) -> T): T {
        val ch: FileChannel = when {
            file != null -> FileChannel.open(file.toPath(), StandardOpenOption.READ)
            uri != null -> ParcelFileDescriptor.AutoCloseInputStream(
                context.contentResolver.openFileDescriptor(uri, "r") ?: throw FileNotFoundException(uri.toString()),
            ).channel
            else -> throw FileNotFoundException("no disk image given")
        }
        return ch.use {
            // Qcow2 refuses a header that isn't qcow2 with IllegalArgumentException: such an image
            // is read raw. Its IOExceptions (a qcow2 it can't read) go to the caller.
            val image = try {
                Qcow2.Reader(it)
            } catch (_: IllegalArgumentException) {
                RawImage(it)
            }
            block(image)
        }
    }

    /**
     * Mirrors [image] into the hard disk folder, then re-signs the saves with [resigner];
     * [status] tells that re-signing has begun. Without a re-signer the saves stay as they came.
     */
    fun run(
        context: Context,
        image: DiskImage,
        resigner: SaveResigner?,
        progress: (done: Long, total: Long, what: String) -> Unit,
        status: () -> Unit,
    ): Outcome {
        val root = HddStore(context).root
        val result = XboxHdd.import(image, root) { done, total, what -> progress(done, total, what) }
        val resign = resigner?.let {
            status()
            it.resign(XboxHdd.folder(root, 1))
        }
        return Outcome(result, resign)
    }
}
