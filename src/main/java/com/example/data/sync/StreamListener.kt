/*
 * Keeps a coroutine subscribed to one topic's newline-delimited JSON stream, passing each line to
 * FirestoreSyncManager.handleIncomingJsonLine, which calls the upsert and delete callbacks. A
 * catch-up poll runs first; then the loop opens the stream, marks it connected, reads lines until
 * the body ends, and reconnects after a delay on failure. Status, message and timestamp are
 * written to FirestoreSyncManager's shared state throughout.
 */
package com.example.data.sync

import android.util.Log
import com.example.data.local.TransactionEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import okhttp3.Call
import okhttp3.Request
import java.io.BufferedReader
import java.io.InputStreamReader

internal suspend fun CoroutineScope.listenToStream(
    topic: String,
    onRemoteUpsert: suspend (TransactionEntity) -> Unit,
    onRemoteDelete: suspend (String) -> Unit
) {
    // 1. Catch-up Sync
    try {
        FirestoreSyncManager.pollMissedMessages(topic, onRemoteUpsert, onRemoteDelete)
        FirestoreSyncManager._syncStatus.value = SyncStatus.CONNECTED
        FirestoreSyncManager._lastSyncTimestamp.value = System.currentTimeMillis()
        FirestoreSyncManager._syncMessage.value = "🟢 Real-time Cloud Sync Active (တိုက်ရိုက် ချိတ်ဆက်ပြီး)"
    } catch (e: Exception) {
        // A failed catch-up is only logged and streaming still starts, so missed messages wait
        // until a reconnect polls again.
        Log.w("RealtimeSyncManager", "Catch-up poll error: ${e.message}")
    }

    // 2. Open Stream; a reconnect first polls what was published while the stream was down
    var reconnecting = false
    // Stopping the job (stopListening, another ledger) cancels the open call, which ends a blocked read
    var streamCall: Call? = null
    // The handler reads the variable when it runs, so it cancels the call assigned most recently.
    coroutineContext.job.invokeOnCompletion { streamCall?.cancel() }
    while (isActive) {
        try {
            FirestoreSyncManager._syncStatus.value = SyncStatus.SYNCING
            FirestoreSyncManager._syncMessage.value = "Connecting to real-time cloud ledger..."
            // The first pass skips this poll because the catch-up above has already run.
            if (reconnecting) FirestoreSyncManager.pollMissedMessages(topic, onRemoteUpsert, onRemoteDelete)
            reconnecting = true

            val request = Request.Builder()
                .url("${FirestoreSyncManager.NTFY_BASE_URL}/$topic/json")
                .header("Accept", "application/x-ndjson")
                .build()

            val response = FirestoreSyncManager.httpClient.newCall(request).also { streamCall = it }.execute()
            response.use { resp ->
                if (!resp.isSuccessful) {
                    Log.w("RealtimeSyncManager", "Stream response unsuccessful: ${resp.code}")
                    // After a non-success status and a 5 s wait, the outer loop reconnects and
                    // polls first.
                    delay(5000)
                    return@use
                }
                // Connected once the server answers, unless sync was stopped meanwhile
                if (!isActive) return@use
                FirestoreSyncManager._syncStatus.value = SyncStatus.CONNECTED
                FirestoreSyncManager._syncMessage.value = "🟢 Real-time Cloud Sync Active (တိုက်ရိုက် ချိတ်ဆက်ပြီး)"

                val body = resp.body ?: return@use
                val reader = BufferedReader(InputStreamReader(body.byteStream()))

                while (isActive) {
                    // A null from readLine means the server closed the body; the outer loop then
                    // reconnects.
                    val line = reader.readLine() ?: break
                    // A line read just as the job is cancelled (sync disabled) is not applied
                    if (!isActive) break
                    val trimmed = line.trim()
                    if (trimmed.isBlank()) continue

                    // A bad line is logged and skipped so one malformed message does not drop the
                    // connection.
                    try {
                        FirestoreSyncManager.handleIncomingJsonLine(trimmed, onRemoteUpsert, onRemoteDelete)
                    } catch (e: Exception) {
                        Log.e("RealtimeSyncManager", "Error handling incoming stream line: ${e.message}", e)
                    }
                }
            }
        } catch (e: Exception) {
            // Once the job is cancelled, nothing is logged and the loop exits without waiting.
            if (isActive) {
                Log.w("RealtimeSyncManager", "Stream connection lost, retrying in 4s: ${e.message}")
                delay(4000)
            }
        }
    }
}
