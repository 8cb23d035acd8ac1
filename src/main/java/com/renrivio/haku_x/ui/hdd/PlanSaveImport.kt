/*
 * Plans a save import on the IO dispatcher and publishes the outcome to the view model: an empty
 * plan or any failure becomes a notice, otherwise the plan, URI and console readiness await
 * confirmation.
 */
package com.renrivio.haku_x.ui.hdd

import android.app.Application
import android.net.Uri

import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.hdd.SaveArchive

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Plans a save import from [uri] and publishes either the confirmation or a notice. */
class PlanSaveImport(
    private val app: Application,
    private val uri: Uri,
    private val model: HddViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            // A null stream fails the !! and, like any planning error, reaches the failure branch
            // below.
            runCatching {
                app.contentResolver.openInputStream(uri)!!.use { input ->
                    SaveArchive.plan(input, model.partition1()) to model.console.status().ready
                }
            }
        }.fold({ (plan, ready) ->
            if (plan.files == 0) model._notice.value = app.getString(R.string.hdd_saves_import_none)
            else model._saveImport.value = HddViewModel.SaveImport(uri, plan, ready)
        }, { cause ->
            model._notice.value = app.getString(R.string.hdd_saves_import_failed, model.message(cause))
        })
    }
}
