// Stand-in: replaces Google Firebase Firestore (com.google.firebase.firestore), which no registry serves
// here. An in-memory database inside this process, with only the members the app calls.
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: Exception?)
}
