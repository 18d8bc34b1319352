/*
 * Keeps the app-lock PIN only as a lowercase hex SHA-256 hash in private shared preferences under
 * one key. setPin writes the hash, clearPin removes it, and hasPin and verifyPin read it back. A
 * missing or blank stored hash counts as no PIN, and verifyPin then returns false for every input.
 */
package com.example.security

import android.content.Context

import java.security.MessageDigest

class AuthLockManager(context: Context) {

    private val prefs = context.getSharedPreferences("app_lock_prefs", Context.MODE_PRIVATE)

    // Check if PIN is set
    val hasPin: Boolean
        get() {
            val hash = prefs.getString("pin_hash", "")
            return !hash.isNullOrBlank()
        }

    fun pinIsSet(): Boolean = hasPin // Alias

    // Set/update PIN
    fun setPin(pin: String) {
        // apply() updates the in-memory preferences at once, so hasPin and verifyPin see the new
        // hash right after this call.
        prefs.edit().putString("pin_hash", sha256(pin)).apply()
    }

    fun clearPin() {
        prefs.edit().remove("pin_hash").apply()
    }

    // Verify PIN hash
    fun verifyPin(pin: String): Boolean {
        val stored = prefs.getString("pin_hash", "") ?: return false
        return stored.isNotBlank() && stored == sha256(pin)
    }

    companion object {
        // Lowercase hex SHA-256 of the UTF-8 bytes
        fun sha256(input: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            return digest.digest(input.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
    }
}
