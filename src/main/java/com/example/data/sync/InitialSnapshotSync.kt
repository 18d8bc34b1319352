/*
 * Applies each document of a Firestore query snapshot locally: documents flagged isDeleted go to
 * the delete callback, and the rest are parsed by FirestoreSyncManager.parseFirestoreDoc and
 * passed to the upsert callback.
 */
package com.example.data.sync

import android.util.Log
import com.example.data.local.TransactionEntity
import com.google.firebase.firestore.QuerySnapshot

/**
 * Process initial snapshot sync from QuerySnapshot documents.
 */
internal suspend fun syncInitialSnapshot(
    querySnapshot: QuerySnapshot,
    onRemoteDelete: suspend (String) -> Unit,
    onRemoteUpsert: suspend (TransactionEntity) -> Unit
) {
    var receivedCount = 0
    for (doc in querySnapshot.documents) {
        try {
            // A document without a syncId field falls back to its document id, so a delete still
            // has a key.
            val syncIdStr = doc.getString("syncId") ?: doc.id
            val isDeleted = doc.getBoolean("isDeleted") ?: false

            if (isDeleted) {
                onRemoteDelete(syncIdStr)
                continue
            }

            val entity = FirestoreSyncManager.parseFirestoreDoc(doc)
            if (entity != null) {
                onRemoteUpsert(entity)
                receivedCount++
            }
        } catch (e: Exception) {
            Log.e("RealtimeSyncManager", "Error processing initial Firestore document: ${e.message}")
        }
    }
    // Shared sync state changes only when at least one upsert was applied; deletes alone or failed
    // parses leave it untouched.
    if (receivedCount > 0) {
        FirestoreSyncManager._lastSyncTimestamp.value = System.currentTimeMillis()
        FirestoreSyncManager._syncStatus.value = SyncStatus.CONNECTED
        FirestoreSyncManager._syncMessage.value = "🟢 Cloud မှ စာရင်း ($receivedCount) ခု အောင်မြင်စွာ ရယူပြီးပါပြီ"
    }
}
