// Stand-in: replaces Google Firebase Firestore (com.google.firebase.firestore), which no registry serves
// here. An in-memory database inside this process, with only the members the app calls.
package com.google.firebase.firestore

class DocumentChange internal constructor(val type: Type, val document: DocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
