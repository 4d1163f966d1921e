/*
 * Waits the given delay, clears bleRetry, then calls tick.
 */
package ai.mitarex.app.core

import kotlinx.coroutines.delay

suspend fun DeviceSession.retryBluetoothAfter(delayMs: Long) {
    delay(delayMs); bleRetry = null; tick()
}
