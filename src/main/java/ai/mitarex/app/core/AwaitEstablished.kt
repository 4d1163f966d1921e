/*
 * Suspends until the deferred completes; exceptional completion is rethrown here.
 */
package ai.mitarex.app.core

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitEstablished(done: CompletableDeferred<Unit>) = done.await()
