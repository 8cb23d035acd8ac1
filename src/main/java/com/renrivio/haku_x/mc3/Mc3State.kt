package com.renrivio.haku_x.mc3

import android.net.Uri
import com.renrivio.haku_x.data.Game

enum class Mc3Stage { HOME, VALIDATING, LOADING }

/** A disc that may be the game, waiting for the user to confirm it; [folder] is where it was found. */
class Mc3Pending(val folder: Uri, val game: Game, val playAfter: Boolean)

data class Mc3State(
    val stage: Mc3Stage = Mc3Stage.HOME,
    val progress: Float = 0f,
    val musicMs: Long = 0L,
    val folderLabel: String? = null,
    val error: Mc3Error? = null,
    val pending: Mc3Pending? = null,
    val success: String? = null,
    val musicOn: Boolean = true,
    val pickerShown: Boolean = false,
    val launch: Game? = null,
) {
    // pending takes part in equals but is left out of the hash.
    override fun hashCode(): Int {
        // Equal states still hash the same, because hashing uses a subset of the fields compared
        // by equals.
        var result = stage.hashCode()
        result = 31 * result + progress.hashCode()
        result = 31 * result + musicMs.hashCode()
        result = 31 * result + (folderLabel?.hashCode() ?: 0)
        result = 31 * result + (error?.hashCode() ?: 0)
        // Where pending would go, only the multiply remains, which keeps the field positions in
        // the hash.
        result = 31 * result
        result = 31 * result + (success?.hashCode() ?: 0)
        result = 31 * result + musicOn.hashCode()
        result = 31 * result + pickerShown.hashCode()
        result = 31 * result + (launch?.hashCode() ?: 0)
        return result
    }
}
