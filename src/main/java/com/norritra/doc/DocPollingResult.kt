/*
 * Polls a conversion job by id until it reports completion or 75 rounds (600000 / 8000) pass, and
 * passes each round's number to a callback. Two methods share the same schedule and differ only in
 * the handler queried and its result type.
 */
package com.norritra.doc

import kotlinx.coroutines.delay

class DocPollingResult(
    val id: String,
) {

    companion object {
        private const val POLLING_MAX_TIME = 600 * 1000

        private const val pauseTime = 8 * 1000
    }

    suspend fun getResult(count: (Int) -> Unit): DocConvertResult {
        // The first query runs with no delay, so a job that has already finished returns at once
        // and count is never called.
        var result = DocHandle.queryConvert(id)
        // Each round takes up to pauseTime, so this bounds the total wait by POLLING_MAX_TIME
        var roundsLeft = POLLING_MAX_TIME / pauseTime
        var queryCount = 0
        while (!result.isCompleted() && roundsLeft > 0) {
            // Half the pause comes before each query. The other half is skipped once that query
            // reports completion, so a finished result is returned without the extra 4000 ms.
            delay(pauseTime.toLong() / 2)
            result = DocHandle.queryConvert(id)
            if (!result.isCompleted()) {
                delay(pauseTime.toLong() / 2)
            }
            // queryCount counts the queries after the first one, from 1 up to at most 75.
            queryCount ++
            count(queryCount)
            --roundsLeft
        }
        return result
    }

    /**
     * Runs the same schedule as getResult against WPSDocHandle, reading completion from the
     * isCompleted property.
     */
    suspend fun getWpsResult(count: (Int) -> Unit): WPSResultBean {
        var result = WPSDocHandle.queryConvert(id)
        var roundsLeft = POLLING_MAX_TIME / pauseTime
        var queryCount = 0
        while (!result.isCompleted && roundsLeft > 0) {
            delay(pauseTime.toLong() / 2)
            result = WPSDocHandle.queryConvert(id)
            if (!result.isCompleted) {
                delay(pauseTime.toLong() / 2)
            }
            queryCount ++
            count(queryCount)
            --roundsLeft
        }
        return result
    }
}
