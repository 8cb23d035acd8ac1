/*
 * Wraps the previous-version lookup as a suspending function of a coroutine scope that returns a
 * yes/no answer.
 */
package com.renrivio.haku_x.ui.settings

import android.content.Context

import com.renrivio.haku_x.data.PreviousVersion

import kotlinx.coroutines.CoroutineScope

/** Whether a previous version can be found. */
class HasPreviousVersion(
    private val context: Context,
) : suspend (CoroutineScope) -> Boolean {

    /**
     * The scope argument goes unused; the result is true exactly when find returns a non-null
     * value.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = PreviousVersion(context).find() != null
}
