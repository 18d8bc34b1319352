/*
 * Tells other devices on the same sync code that a transaction was deleted, first by posting a
 * DELETE message to an ntfy topic and then by flagging its Firestore document. Each step has its
 * own try block, so a failed post still lets the Firestore write run. Both steps read shared state
 * from FirestoreSyncManager and set its last-sync timestamp when they succeed.
 */
package com.example.data.sync

import android.util.Log
import com.google.firebase.firestore.SetOptions
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Marks a transaction as deleted in both ntfy.sh and Firestore so all devices on the same sync
 * code pick it up.
 */
internal class FirestoreSyncManagerMarkTransactionDeleted(
    private val topic: String,
    private val sanitizedCode: String,
    private val syncId: String
) {
    fun run() {
        // 1. Broadcast delete command to ntfy.sh topic
        try {
            // Only the deleted id is sent, along with the sender's device id and the send time in
            // milliseconds.
            val payload = JSONObject().apply {
                put("action", "DELETE")
                put("senderDeviceId", FirestoreSyncManager.localDeviceId)
                put("timestamp", System.currentTimeMillis())
                put("syncId", syncId)
            }

            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body = payload.toString().toRequestBody(mediaType)

            val request = Request.Builder()
                .url("${FirestoreSyncManager.NTFY_BASE_URL}/$topic")
                .header("Title", "DELETE")
                .post(body)
                .build()

            // execute() blocks until the reply arrives, so run() needs a background thread; a
            // non-2xx reply is silently ignored.
            FirestoreSyncManager.shortHttpClient.newCall(request).execute().use { response: Response ->
                if (response.isSuccessful) {
                    Log.d("RealtimeSyncManager", "Successfully broadcasted delete: $syncId")
                    FirestoreSyncManager._lastSyncTimestamp.value = System.currentTimeMillis()
                }
            }
        } catch (e: Exception) {
            Log.e("RealtimeSyncManager", "Error broadcasting delete: ${e.message}", e)
        }

        // 2. Also mark as deleted in Firestore secondary redundant storage
        try {
            // With no Firestore instance, run() ends here, after the post has already been tried.
            val db = FirestoreSyncManager.firestoreInstance ?: return
            // Merge writes just these three fields, so the stored amount, note and other fields
            // remain; the document is created if it does not exist.
            db.collection("shared_ledgers").document(sanitizedCode)
                .collection("transactions").document(syncId)
                .set(
                    hashMapOf(
                        "syncId" to syncId,
                        "isDeleted" to true,
                        "updatedAt" to System.currentTimeMillis()
                    ),
                    SetOptions.merge()
                )
                .addOnSuccessListener {
                    // These listeners fire after run() has returned.
                    Log.d("RealtimeSyncManager", "Transaction marked deleted in Firestore: $syncId")
                    FirestoreSyncManager._lastSyncTimestamp.value = System.currentTimeMillis()
                }
                .addOnFailureListener { e ->
                    Log.w("RealtimeSyncManager", "Failed marking transaction deleted in Firestore: ${e.message}")
                }
        } catch (e: Exception) {
            Log.w("RealtimeSyncManager", "Firestore secondary delete error: ${e.message}")
        }
    }
}
