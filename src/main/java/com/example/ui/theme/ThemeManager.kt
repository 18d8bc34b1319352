/*
 * Holds the dark-theme flag as an observable StateFlow and persists it in private
 * SharedPreferences. The flow starts false until load is called. setDark saves with apply and
 * updates the flow at once.
 */
package com.example.ui.theme

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ThemeManager {
    private val _darkTheme = MutableStateFlow(false)
    val darkTheme: StateFlow<Boolean> = _darkTheme.asStateFlow()

    private const val PREFS_NAME = "tracker_prefs"
    private const val KEY_DARK_THEME = "dark_theme"

    fun load(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key yields false, the same value the flow starts with.
        _darkTheme.value = prefs.getBoolean(KEY_DARK_THEME, false)
    }

    fun setDark(context: Context, dark: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DARK_THEME, dark)
            .apply()
        _darkTheme.value = dark
    }
}
