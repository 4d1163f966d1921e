/*
 * Suspends until the deferred completes; exceptional completion is rethrown here.
 */
package ai.mitarex.app.core

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitPending(pending: CompletableDeferred<Unit>) = pending.await()
