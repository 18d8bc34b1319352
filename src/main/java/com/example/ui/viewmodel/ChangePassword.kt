/*
 * Changes the signed-in user's password through FirebaseAuthManager and reports the outcome once
 * through onResult, as a success flag plus a message.
 */
package com.example.ui.viewmodel

import com.example.data.auth.FirebaseAuthManager
import com.example.data.model.AppLanguage

internal suspend fun changePassword(
    newPass: String,
    onResult: (Boolean, String) -> Unit,
    model: TrackerViewModel,
) {
    // Language is read at the time of the callback
    fun updatedMsg() = if (model.language.value == AppLanguage.MYANMAR) {
        "\u1005\u1000\u102c\u1038\u101d\u103e\u1000\u103a \u1021\u1031\u102c\u1004\u103a\u1019\u103c\u1004\u103a\u1005\u103d\u102c \u1015\u103c\u1031\u102c\u1004\u103a\u1038\u101c\u1032\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e"
    } else {
        "Password updated successfully"
    }
    // Refuses before any update when auth is not configured or nobody is signed in, and this
    // message is always in English.
    if (!FirebaseAuthManager.isConfigured() || FirebaseAuthManager.currentUser == null) {
        onResult(false, "Sign in with your account to change its password")
        return
    }
    val res = FirebaseAuthManager.updatePassword(newPass)
    if (res.isSuccess) {
        onResult(true, updatedMsg())
        return
    }
    // A failure reports the exception's localized message, or a fixed English text when the result
    // holds none.
    onResult(false, res.exceptionOrNull()?.localizedMessage ?: "Failed to update password")
}
