/*
 * Sends each document of a Firestore snapshot to a callback: documents flagged isDeleted go to
 * onRemoteDelete by id, and the others are parsed and, if parsing yields an entity, passed to
 * onRemoteUpsert.
 */
package com.example.data.sync

import android.util.Log

import com.example.data.local.TransactionEntity
import com.google.firebase.firestore.QuerySnapshot

suspend fun processRemoteSnapshots(
    snapshots: QuerySnapshot,
    onRemoteDelete: suspend (String) -> Unit,
    onRemoteUpsert: suspend (TransactionEntity) -> Unit
) {
    for (doc in snapshots.documents) {
        // A document that fails is logged and skipped; the rest are still processed.
        try {
            val syncId = doc.getString("syncId") ?: doc.id
            val isDeleted = doc.getBoolean("isDeleted") ?: false

            if (isDeleted) {
                onRemoteDelete(syncId)
            } else {
                val entity = FirestoreSyncManager.parseFirestoreDoc(doc)
                if (entity != null) {
                    onRemoteUpsert(entity)
                }
            }
        } catch (e: Exception) {
            Log.e("RealtimeSyncManager", "Firestore parse error", e)
        }
    }
}
