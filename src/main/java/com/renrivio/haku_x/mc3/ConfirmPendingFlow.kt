package com.renrivio.haku_x.mc3

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Commit the pending folder+path, then complete the flow it carries. */
internal suspend fun Mc3ViewModel.confirmPendingFlow(pending: Mc3Pending) {
    // Runs commit first; afterValid is called only once it returns.
    withContext(Dispatchers.IO) { commitFolderAndPath(pending.folder, pending.game.relativePath) }
    commit(pending.folder, pending.game.relativePath)
    afterValid(pending.game, pending.playAfter)
}
