/*
 * Sends one local transaction to every device on the same sync code. run() first posts an UPSERT
 * message holding the full record to an ntfy topic, then writes the same fields into a Firestore
 * document keyed by its syncId. The two steps sit in separate try blocks, so a failed post does
 * not stop the Firestore write. Both steps read the device id, HTTP client and Firestore handle
 * from FirestoreSyncManager. They update its sync timestamp on success, and its status and message
 * on a permission error.
 */
package com.example.data.sync

import android.util.Log
import com.example.data.local.TransactionEntity
import com.google.firebase.firestore.SetOptions
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Pushes a single transaction to the sync topic (ntfy.sh first, then mirrors to
 * Firestore).
 */
internal class FirestoreSyncManagerPushTransaction(
    private val topic: String,
    private val sanitizedCode: String,
    private val tx: TransactionEntity
) {
    fun run() {
        // 1. Broadcast to ntfy.sh topic (Real-time push)
        try {
            // This object is nested under "transaction" in the payload below; Android's
            // JSONObject.put removes the key when the value is null, so a null field is left out
            // rather than sent as null.
            val txJson = JSONObject().apply {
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

            // senderDeviceId identifies the sending device; this timestamp is the send time,
            // separate from the transaction's own timestamp and updatedAt.
            val payload = JSONObject().apply {
                put("action", "UPSERT")
                put("senderDeviceId", FirestoreSyncManager.localDeviceId)
                put("timestamp", System.currentTimeMillis())
                put("transaction", txJson)
            }

            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body = payload.toString().toRequestBody(mediaType)

            val request = Request.Builder()
                .url("${FirestoreSyncManager.NTFY_BASE_URL}/$topic")
                .header("Title", "UPSERT")
                .post(body)
                .build()

            // This is a blocking call, so run() needs a background thread. Only a 2xx response is
            // logged and moves the last-sync timestamp.
            FirestoreSyncManager.shortHttpClient.newCall(request).execute().use { response: Response ->
                if (response.isSuccessful) {
                    Log.d("RealtimeSyncManager", "Successfully broadcasted transaction to topic $topic: ${tx.syncId}")
                    FirestoreSyncManager._lastSyncTimestamp.value = System.currentTimeMillis()
                }
            }
        } catch (e: Exception) {
            Log.e("RealtimeSyncManager", "Error broadcasting transaction: ${e.message}", e)
        }

        // 2. Also save to Firestore as secondary redundant storage!
        try {
            // A missing Firestore instance ends run() here; the broadcast has already been
            // attempted.
            val db = FirestoreSyncManager.firestoreInstance ?: return
            // isDeleted is written as false, so pushing a transaction previously marked deleted
            // clears that flag; merge leaves any other stored fields untouched.
            db.collection("shared_ledgers").document(sanitizedCode)
                .collection("transactions").document(tx.syncId)
                .set(
                    hashMapOf(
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
                    ),
                    SetOptions.merge()
                )
                .addOnSuccessListener {
                    // Runs asynchronously, after run() has returned.
                    Log.d("RealtimeSyncManager", "Successfully saved transaction to Firestore: ${tx.syncId}")
                    FirestoreSyncManager._lastSyncTimestamp.value = System.currentTimeMillis()
                }
                .addOnFailureListener { e ->
                    Log.w("RealtimeSyncManager", "Failed saving transaction to Firestore: ${e.message}")
                    // The match is case-insensitive on the exception text, and a null message
                    // gives false. For example, "PERMISSION_DENIED: Missing or insufficient
                    // permissions." sets the shared status to ERROR and shows a rules hint, while
                    // other failures are only logged.
                    val isPermissionDenied = e.message?.contains("PERMISSION_DENIED", ignoreCase = true) == true
                    if (isPermissionDenied) {
                        FirestoreSyncManager._syncStatus.value = SyncStatus.ERROR
                        FirestoreSyncManager._syncMessage.value = "\u26a0\ufe0f Firestore Permission Denied: Firebase Rules \u1010\u103d\u1004\u103a allow read, write \u1001\u103d\u1004\u1037\u103a\u1015\u103c\u102f\u1015\u1031\u1038\u1015\u102b"
                    }
                }
        } catch (e: Exception) {
            Log.w("RealtimeSyncManager", "Firestore secondary push error: ${e.message}")
        }
    }
}
