// Stand-in: replaces Google Firebase Firestore (com.google.firebase.firestore), which no registry serves
// here. An in-memory database inside this process, with only the members the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    internal val parentPath: String,
    val id: String
) {
    fun collection(collectionPath: String): CollectionReference = firestore.collection("$parentPath/$id/$collectionPath")

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> =
        firestore.write(listOf(FirebaseFirestore.PendingWrite(this, data, options.merge)))
}
