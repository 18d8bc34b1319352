// Stand-in: replaces Google Firebase Firestore (com.google.firebase.firestore), which no registry serves
// here. An in-memory database inside this process, with only the members the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    /**
     * Slashes stay in the id; Firestore treats them as nesting.
     */
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, path, documentPath)

    fun get(): Task<QuerySnapshot> = firestore.get(path)

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.addSnapshotListener(path, listener)
}
