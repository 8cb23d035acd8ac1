package com.renrivio.haku_x.mc3

import com.renrivio.haku_x.data.Game

data class Mc3State(
    val stage: Mc3Stage = Mc3Stage.HOME,
    val progress: Float = 0f,
    val elapsedMs: Long = 0L,
    val folderLabel: String? = null,
    val error: Mc3Error? = null,
    val pending: Mc3Pending? = null,
    val notice: String? = null,
    val musicEnabled: Boolean = true,
    val needPick: Boolean = false,
    val launchRequest: Game? = null,
) {
    // pending takes part in equals but is left out of the hash.
    override fun hashCode(): Int {
        // Equal states still hash the same, because hashing uses a subset of the fields compared
        // by equals.
        var result = stage.hashCode()
        result = 31 * result + progress.hashCode()
        result = 31 * result + elapsedMs.hashCode()
        result = 31 * result + (folderLabel?.hashCode() ?: 0)
        result = 31 * result + (error?.hashCode() ?: 0)
        // Where pending would go, only the multiply remains, which keeps the field positions in
        // the hash.
        result = 31 * result
        result = 31 * result + (notice?.hashCode() ?: 0)
        result = 31 * result + musicEnabled.hashCode()
        result = 31 * result + needPick.hashCode()
        result = 31 * result + (launchRequest?.hashCode() ?: 0)
        return result
    }
}
