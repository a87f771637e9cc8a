package org.pelmevex.app.data

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [block] off the main thread and returns a [kotlin.Result]; exceptions are
 * captured into the failure, cancellation is rethrown.
 */
suspend fun <T> runIoCatching(block: suspend () -> T): Result<T> =
    withContext(Dispatchers.IO) {
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            // Cancellation must propagate rather than turn into a failure, or the cancelled caller
            // would carry on as if the block had finished.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
