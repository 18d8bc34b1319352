package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

import com.example.data.model.AppLanguage

/**
 * Bundles the arguments of onLaunchBiometric into a () -> Unit, so callers pass one object as the
 * launch callback.
 */
internal class BiometricLauncher(
    private val activity: FragmentActivity,
    private val bioAvailable: Boolean,
    private val language: AppLanguage,
    private val context: Context,
    private val fingerprintErrorState: MutableState<String?>,
    private val onUnlocked: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onLaunchBiometric(activity, bioAvailable, language, context, fingerprintErrorState, onUnlocked)
    }
}
