// Stand-in: replaces Google Firebase Firestore (com.google.firebase.firestore), which no registry serves
// here. An in-memory database inside this process, with only the members the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

/** Writes gathered here reach the database only on [commit], all at once. */
class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<FirebaseFirestore.PendingWrite>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions): WriteBatch {
        writes.add(FirebaseFirestore.PendingWrite(documentRef, data, options.merge))
        return this
    }

    /**
     * Firestore rejects a committed batch; here a second commit reapplies every write.
     */
    fun commit(): Task<Void?> = firestore.write(writes.toList())
}
