/*
 * Packs a nullable email and name into one pair, email first.
 */
package com.example.ui.viewmodel

/**
 * Nulls pass through unchanged; nothing is validated or awaited.
 */
suspend fun combineEmailAndName(email: String?, name: String?): Pair<String?, String?> {
    return email to name
}
