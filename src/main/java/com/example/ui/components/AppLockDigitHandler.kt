/*
 * Collects PIN digits from the lock keypad into a shared Compose state list and checks the PIN as
 * soon as the fourth digit arrives. AppLockDigitHandler is a function object that hands each
 * digit, with its captured states, to onDigit.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.example.data.model.AppLanguage
import com.example.security.AuthLockManager

internal class AppLockDigitHandler(
    private val digitsState: MutableState<List<Int>>,
    private val lockManager: AuthLockManager,
    private val onUnlocked: () -> Unit,
    private val language: AppLanguage,
    private val errorTextState: MutableState<String?>
) : (Int) -> Unit {
    override fun invoke(digit: Int) {
        onDigit(digitsState, lockManager, onUnlocked, language, errorTextState, digit)
    }
}

/**
 * Adds one digit to the PIN being typed. The digits state is read at call time. Input past four
 * digits is ignored.
 */
internal fun onDigit(
    digitsState: MutableState<List<Int>>,
    lockManager: AuthLockManager,
    onUnlocked: () -> Unit,
    language: AppLanguage,
    errorTextState: MutableState<String?>,
    digit: Int
) {
    var digits by digitsState
    var errorText by errorTextState

    fun submit() {
        val pin = digits.joinToString("")
        if (lockManager.verifyPin(pin)) {
            errorText = null
            onUnlocked()
        } else {
            errorText = if (language == AppLanguage.MYANMAR) "PIN မှားနေပါသည် — ထပ်ကြိုးစားပါ" else "Incorrect PIN — try again"
            // Clearing after a wrong PIN lets the next key start a new entry. On success the list
            // stays full, so later digits are ignored.
            digits = emptyList()
        }
    }

    // A fourth digit submits at once. For example, [1,2,3] plus 4 becomes [1,2,3,4], which is
    // checked as "1234".
    if (digits.size < 4) {
        val next = digits + digit
        digits = next
        if (next.size == 4) submit()
    }
}
