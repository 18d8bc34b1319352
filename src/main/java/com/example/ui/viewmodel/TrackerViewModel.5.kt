package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.auth.FirebaseAuthManager
import com.example.data.local.BudgetEntity
import com.example.data.repository.TransactionRepository
import com.example.data.sync.FirestoreSyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TrackerViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences("tracker_prefs", Context.MODE_PRIVATE)
    private val repository = TransactionRepository(application)

    private val _isSyncEnabled = MutableStateFlow(prefs.getBoolean("is_sync_enabled", false))
    private val _syncCode = MutableStateFlow(prefs.getString("sync_code", "")!!)
    private val _userEmail = MutableStateFlow(prefs.getString("user_email", null))
    private val _userName = MutableStateFlow(prefs.getString("user_name", null))
    private val _isSyncing = MutableStateFlow(false)
    private val _currency = MutableStateFlow(prefs.getString("currency", "$")!!)

    /**
     * Saves the budget limit for the current month in the current currency.
     */
    fun setBudgetLimit(amount: Double) {
        viewModelScope.launch {
            val budgetObj = BudgetEntity(getCurrentMonthKey(), amount, _currency.value)
            repository.setBudget(budgetObj)
        }
    }

    /**
     * Signs in with an account email: persists it, starts Firestore sync and
     * uploads all local transactions.
     */
    fun loginWithGoogleAccount(email: String, displayName: String = "") {
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isNotBlank() && cleanEmail.contains("@")) {
            val name = displayName.ifBlank { cleanEmail.substringBefore("@") }
            
            _userEmail.value = cleanEmail
            _userName.value = name
            _isSyncEnabled.value = true
            
            prefs.edit()
                .putString("user_email", cleanEmail)
                .putString("user_name", name)
                .putBoolean("is_sync_enabled", true)
                .apply()

            // Start Firestore sync for this account
            startFirestoreSync(cleanEmail)
            
            // Upload all local database transactions to Firestore
            viewModelScope.launch(Dispatchers.IO) {
                _isSyncing.value = true
                val currentLocal = repository.getAllTransactions().first()
                FirestoreSyncManager.uploadAllLocalTransactions(cleanEmail, currentLocal)
                _isSyncing.value = false
            }
        }
    }

    /**
     * Signs in with email and password via Firebase Auth when it is configured;
     * otherwise connects the email for syncing without authentication.
     */
    fun signInWithEmail(email: String, pass: String, onResult: (Boolean, String) -> Unit) {
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isBlank() || !cleanEmail.contains("@")) {
            onResult(false, "Invalid email address (မှန်ကန်သော Email ဖြစ်ရပါမည်)")
            return
        }
        if (pass.length < 6) {
            onResult(false, "Password must be at least 6 characters (စကားဝှက် အနည်းဆုံး ၆ လုံး)")
            return
        }

        viewModelScope.launch {
            _isSyncing.value = true
            if (FirebaseAuthManager.isConfigured()) {
                val result = FirebaseAuthManager.signInWithEmail(cleanEmail, pass)
                _isSyncing.value = false
                result.onSuccess { user ->
                    loginWithGoogleAccount(cleanEmail, user.displayName ?: cleanEmail.substringBefore("@"))
                    onResult(true, "Signed in successfully ($cleanEmail)")
                }.onFailure { error ->
                    onResult(false, error.localizedMessage ?: "Login failed")
                }
            } else {
                // Firebase not configured: connect the email without authentication
                _isSyncing.value = false
                loginWithGoogleAccount(cleanEmail, cleanEmail.substringBefore("@"))
                onResult(true, "Connected with $cleanEmail (Cloud Sync)")
            }
        }
    }

    /**
     * Registers an account via Firebase Auth when it is configured, then connects
     * the email for syncing.
     */
    fun signUpWithEmail(email: String, pass: String, onResult: (Boolean, String) -> Unit) {
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isBlank() || !cleanEmail.contains("@")) {
            onResult(false, "Invalid email address (မှန်ကန်သော Email ဖြစ်ရပါမည်)")
            return
        }
        if (pass.length < 6) {
            onResult(false, "Password must be at least 6 characters (စကားဝှက် အနည်းဆုံး ၆ လုံး)")
            return
        }

        viewModelScope.launch {
            _isSyncing.value = true
            if (FirebaseAuthManager.isConfigured()) {
                val result = FirebaseAuthManager.signUpWithEmail(cleanEmail, pass)
                _isSyncing.value = false
                result.onSuccess { user ->
                    loginWithGoogleAccount(cleanEmail, user.displayName ?: cleanEmail.substringBefore("@"))
                    onResult(true, "Account created successfully ($cleanEmail)")
                }.onFailure { error ->
                    onResult(false, error.localizedMessage ?: "Account creation failed")
                }
            } else {
                _isSyncing.value = false
                loginWithGoogleAccount(cleanEmail, cleanEmail.substringBefore("@"))
                onResult(true, "Account registered with $cleanEmail (Cloud Sync)")
            }
        }
    }

    fun logoutAccount() {
        FirebaseAuthManager.signOut()
        FirestoreSyncManager.stopListening()
        _userEmail.value = null
        _userName.value = null
        _isSyncEnabled.value = false
        _syncCode.value = ""

        prefs.edit()
            .remove("user_email")
            .remove("user_name")
            .remove("sync_code")
            .putBoolean("is_sync_enabled", false)
            .apply()
    }

    /**
     * Enables syncing through a shared ledger code.
     */
    fun enableSharedLedger(code: String) {
        val cleanCode = code.trim().uppercase()
        if (cleanCode.isBlank()) return

        _syncCode.value = cleanCode
        _isSyncEnabled.value = true
        prefs.edit()
            .putString("sync_code", cleanCode)
            .putBoolean("is_sync_enabled", true)
            .apply()

        startFirestoreSync(cleanCode)
        
        // Upload local database instantly
        viewModelScope.launch(Dispatchers.IO) {
            _isSyncing.value = true
            val localTxns = repository.getAllTransactions().first()
            FirestoreSyncManager.uploadAllLocalTransactions(cleanCode, localTxns)
            _isSyncing.value = false
        }
    }

    fun disableSharedLedger() {
        FirestoreSyncManager.stopListening()
        _syncCode.value = ""
        _isSyncEnabled.value = false
        prefs.edit()
            .remove("sync_code")
            .putBoolean("is_sync_enabled", false)
            .apply()
    }

}
