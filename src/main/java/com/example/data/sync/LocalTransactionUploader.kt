/*
 * Sends a list of local transactions to a shared ledger by two routes. First it POSTs them as JSON
 * in chunks of ten to the base URL plus topic, stops at the first chunk that is refused or fails,
 * and reports the result through onComplete. Then, whatever that result, it merges the same
 * records into the Firestore transactions collection under sanitizedCode in write batches. The
 * outcome of each batch arrives later through listeners, which update the shared timestamp, status
 * and message.
 */
package com.example.data.sync

import android.util.Log

import com.example.data.local.TransactionEntity
import com.google.firebase.firestore.SetOptions

import kotlinx.coroutines.delay

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import java.io.IOException

suspend fun uploadLocalTransactions(
    transactions: List<TransactionEntity>,
    topic: String,
    onComplete: ((Boolean) -> Unit)?,
    sanitizedCode: String
) {
    try {
        // With 25 transactions this gives chunks of 10, 10 and 5, so three POST requests and three
        // 150 ms pauses.
        val chunkSize = 10

        transactions.chunked(chunkSize).forEach { chunk ->
            val jsonArray = JSONArray()
            for (tx in chunk) {
                // JSONObject.put removes the key when the value is null, so null fields are left
                // out of the JSON rather than sent as null.
                val txObj = JSONObject().apply {
                    put("syncId", tx.syncId)
                    put("type", tx.type)
                    put("amount", tx.amount)
                    put("categoryId", tx.categoryId)
                    put("categoryNameEn", tx.categoryNameEn)
                    put("categoryNameMm", tx.categoryNameMm)
                    put("note", tx.note)
                    put("paymentMethod", tx.paymentMethod)
                    put("transferToWallet", tx.transferToWallet)
                    put("transferFee", tx.transferFee)
                    put("currency", tx.currency)
                    put("timestamp", tx.timestamp)
                    put("updatedAt", tx.updatedAt)
                }
                jsonArray.put(txObj)
            }

            val outerPayload = JSONObject().apply {
                put("action", "BATCH_UPSERT")
                put("senderDeviceId", FirestoreSyncManager.localDeviceId)
                put("timestamp", System.currentTimeMillis())
                put("transactions", jsonArray)
            }

            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body = outerPayload.toString().toRequestBody(mediaType)

            val request = Request.Builder()
                .url("${FirestoreSyncManager.NTFY_BASE_URL}/$topic")
                .header("Title", "BATCH_UPSERT")
                .post(body)
                .build()

            // execute() blocks the calling thread until the response arrives; use closes the
            // response both on success and on the throw below.
            FirestoreSyncManager.shortHttpClient.newCall(request).execute().use { response ->
                // A refused chunk (rate limit, server error) fails the upload instead of counting as sent
                if (!response.isSuccessful) throw IOException("Batch upload refused: HTTP ${response.code}")
            }
            
            // The pause also runs after the last chunk; if the coroutine is cancelled here, the
            // CancellationException is caught below and reported as a failure.
            delay(150)
        }
        // Reached only when every chunk was accepted; an empty list also ends here, with no
        // request sent, and reports success.
        FirestoreSyncManager._lastSyncTimestamp.value = System.currentTimeMillis()
        onComplete?.invoke(true)
    } catch (e: Exception) {
        // Chunks sent before the failure are not undone.
        Log.e("RealtimeSyncManager", "Error uploading local transactions batch: ${e.message}", e)
        onComplete?.invoke(false)
    }

    // Runs after the upload whatever its outcome, and returns quietly when no Firestore instance
    // is set.
    try {
        val db = FirestoreSyncManager.firestoreInstance ?: return
        val collectionRef = db.collection("shared_ledgers")
            .document(sanitizedCode)
            .collection("transactions")

        // Chunks of 450 stay under Firestore's 500-write batch limit; 1000 transactions become
        // batches of 450, 450 and 100.
        val firestoreChunks = transactions.chunked(450)
        for (fsChunk in firestoreChunks) {
            val batch = db.batch()
            for (tx in fsChunk) {
                // The syncId is the document id, so uploading the same transaction again
                // overwrites its document rather than adding a new one.
                val docRef = collectionRef.document(tx.syncId)
                val dataMap = hashMapOf(
                    "syncId" to tx.syncId,
                    "type" to tx.type,
                    "amount" to tx.amount,
                    "categoryId" to tx.categoryId,
                    "categoryNameEn" to tx.categoryNameEn,
                    "categoryNameMm" to tx.categoryNameMm,
                    "note" to tx.note,
                    "paymentMethod" to tx.paymentMethod,
                    "transferToWallet" to tx.transferToWallet,
                    "transferFee" to tx.transferFee,
                    "currency" to tx.currency,
                    "timestamp" to tx.timestamp,
                    "updatedAt" to tx.updatedAt,
                    "isDeleted" to false
                )
                // The merge keeps document fields not in the map, and isDeleted false marks the
                // record as live for the snapshot handler.
                batch.set(docRef, dataMap, SetOptions.merge())
            }
            // The commit is not awaited, so every batch starts at once and the function can return
            // before any result arrives.
            batch.commit()
                .addOnSuccessListener {
                    Log.d("RealtimeSyncManager", "Successfully committed batch of ${fsChunk.size} to Firestore")
                    FirestoreSyncManager._lastSyncTimestamp.value = System.currentTimeMillis()
                }
                .addOnFailureListener { e ->
                    Log.w("RealtimeSyncManager", "Failed committing batch to Firestore: ${e.message}")
                    // Only a permission-denied failure sets the ERROR status; other failures are
                    // only logged.
                    if (e.message?.contains("PERMISSION_DENIED", ignoreCase = true) == true) {
                        FirestoreSyncManager._syncStatus.value = SyncStatus.ERROR
                        FirestoreSyncManager._syncMessage.value = "\u26a0\ufe0f Firestore Permission Denied: Firebase Rules \u1010\u103d\u1004\u103a allow read, write \u1001\u103d\u1004\u1037\u103a\u1015\u103c\u102f\u1015\u1031\u1038\u1015\u102b"
                    }
                }
        }
    } catch (e: Exception) {
        // Catches errors raised while building or starting batches; commit failures arrive only
        // through the listener above.
        Log.w("RealtimeSyncManager", "Firestore secondary batch error: ${e.message}")
    }
}
