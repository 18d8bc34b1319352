package com.example.ui.components

import androidx.compose.runtime.MutableState

import com.example.data.model.AppLanguage
import com.example.security.AuthLockManager

/**
 * Lets onDigit be passed as an (Int) -> Unit callback; each digit press forwards all the held
 * state.
 */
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
