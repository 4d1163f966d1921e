/*
 * Suspends until the deferred completes, then returns its JSON value.
 */
package ai.mitarex.app.core

import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

suspend fun awaitPairConfirmation(confirmation: CompletableDeferred<JSONObject>): JSONObject = confirmation.await()
