/*
 * Builds the whole app UI in Compose. App reads the TrackerViewModel's state flows and
 * ThemeManager's theme, then shows either the PIN lock screen or the tabbed Scaffold. It keeps one
 * remembered flag or row for each sheet and dialog, and draws each of them after the Scaffold
 * while that state is set. Screens never open sheets themselves: they call lambdas here that set
 * that state. The private forms only check typed text and hand parsed values back through onSave,
 * so every data change goes from App to a view model call. Closing a sheet runs hideSheet in a
 * coroutine and clears the sheet's state only once that coroutine completes.
 */
package com.example

import android.accounts.AccountManager
import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.PieChart
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.data.local.TransactionEntity
import com.example.data.model.AppLanguage
import com.example.data.model.CategoriesData
import com.example.data.model.TransactionType
import com.example.data.model.TransferDirection
import com.example.data.model.WalletType
import com.example.data.model.defaultPaymentMethods
import com.example.security.AuthLockManager
import com.example.ui.components.AppLockScreen
import com.example.ui.components.DataTransferDialog
import com.example.ui.components.MonthRolloverDialog
import com.example.ui.components.SharedLedgerDialog
import com.example.ui.screens.AnalyticsScreen
import com.example.ui.screens.HistoryScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.googleSignIn
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.ThemeManager
import com.example.ui.viewmodel.TrackerUiState
import com.example.ui.viewmodel.TrackerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Root of the app: theme, PIN lock gate, the four navigation tabs and the sheets and dialogs that
 * no screen holds. Every action goes to the TrackerViewModel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun App() {
    // The context must be the hosting ComponentActivity (see the next line). It is also passed to
    // the lock manager, theme saving, statement export, month rollover and Google sign-in.
    val context = LocalContext.current
    // Casting to ComponentActivity scopes the view model to the activity, so the same instance
    // survives recompositions, and any other ViewModelProvider on that activity gets it too. The
    // cast throws if App is hosted by a context that is not a ComponentActivity. remember keeps
    // the lookup from running on every recomposition.
    val vm = remember { ViewModelProvider(context as ComponentActivity)[TrackerViewModel::class.java] }
    // collectAsState turns the view model's StateFlow into Compose state, so any change in
    // TrackerUiState recomposes App and whichever tab reads uiState.
    val uiState by vm.uiState.collectAsState()
    // Non-null while the view model still holds a deleted row for undo. This value alone decides
    // whether the undo snackbar is drawn.
    val pendingDelete by vm.pendingDelete.collectAsState()
    // ThemeManager is a global object. Its darkTheme flow drives both MyApplicationTheme and the
    // Settings switch, and setDark is the only writer called from this file.
    val darkTheme by ThemeManager.darkTheme.collectAsState()
    // Read once per recomposition and passed down, so every label and dialog picks between its two
    // strings by the same value.
    val language = uiState.language
    // Tied to App's composition. The sheet-hiding coroutines and the main-thread hops for import
    // results run here and are cancelled if App leaves composition.
    val scope = rememberCoroutineScope()

    // App lock: locked at start when a PIN is set, and again whenever the app leaves the screen.
    val lockManager = remember { AuthLockManager(context) }
    // Mirrors lockManager.hasPin as Compose state so the Settings panel recomposes. It is read
    // back after every setPin or clearPin, because the manager's own value is not observed here.
    var hasPin by remember { mutableStateOf(lockManager.hasPin) }
    // Starts locked only when a PIN already exists at first composition. With no PIN, locked
    // starts false and the observer below leaves it false.
    var locked by remember { mutableStateOf(lockManager.hasPin) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so the observer is registered once per owner rather than on every
    // recomposition.
    DisposableEffect(lifecycleOwner) {
        // ON_STOP fires whenever the activity stops being visible, for example when another app
        // comes to the front. hasPin is checked at that moment, so clearing the PIN stops any
        // later locking at once.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && lockManager.hasPin) locked = true
        }
        // Registration happens inside the effect, so it runs when the effect starts and not again
        // on ordinary recompositions.
        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end in a DisposableEffectResult. ObserverDisposable is
        // given the same owner and observer that were registered above.
        ObserverDisposable(lifecycleOwner, observer)
    }

    // Index into navItems: 0 Home, 1 History, 2 Analytics, 3 Settings. The when in the Scaffold
    // body and onViewAllRecordsClick both depend on this order.
    var selectedTab by remember { mutableIntStateOf(0) }

    // Sheets: add, edit, exchange add/edit, budget
    var addType by remember { mutableStateOf<TransactionType?>(null) }
    // Non-null while the income/expense edit sheet is open. Transfers never arrive here, because
    // openEdit routes them to the exchange sheet.
    var editTx by remember { mutableStateOf<TransactionEntity?>(null) }
    // The exchange sheet serves both new and edited transfers. It is open while this is true, and
    // editTransferTx being null means a new exchange.
    var showTransferSheet by remember { mutableStateOf(false) }
    var editTransferTx by remember { mutableStateOf<TransactionEntity?>(null) }
    var showBudgetSheet by remember { mutableStateOf(false) }
    // skipPartiallyExpanded opens each sheet fully, so the Save and Cancel buttons at the bottom
    // of a form can be reached without dragging. Each sheet has its own state, so hiding one never
    // animates another.
    val addSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val editSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val transferSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val budgetSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Dialogs
    var confirmDeleteTx by remember { mutableStateOf<TransactionEntity?>(null) }
    var showDataTransfer by remember { mutableStateOf(false) }
    var showRollover by remember { mutableStateOf(false) }
    var showSharedLedger by remember { mutableStateOf(false) }
    var showAccount by remember { mutableStateOf(false) }
    // Opened by googleSignIn through its onShowGoogleSignInDialog callback, as a manual e-mail
    // entry for Google sign-in.
    var showGoogleEmailDialog by remember { mutableStateOf(false) }
    var showClearConfirm by remember { mutableStateOf(false) }
    // A MutableState object rather than a delegated var, because the object itself is handed to
    // AccountDialog and to googleSignIn, and both write it. The sign-up and sign-in lambdas read
    // its value at click time, and the Google e-mail dialog starts from it.
    val accountEmail = remember { mutableStateOf("") }

    // Account-picker fallback for Google sign-in
    val googlePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val name = result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        // A cancelled picker, or an account with a null or blank name, leaves the sign-in state
        // untouched.
        if (result.resultCode == Activity.RESULT_OK && !name.isNullOrBlank()) {
            // The chosen account name is used as the Google e-mail. This is the same call made by
            // the manual e-mail dialog and by googleSignIn's onSetPendingGoogleEmail.
            vm.loginWithGoogleAccount(name)
        }
    }

    // Transfers are edited in the exchange sheet, everything else in the transaction sheet.
    val openEdit: (TransactionEntity) -> Unit = { tx ->
        if (tx.type == TransactionType.TRANSFER.name) {
            // Both values are set in the same click, so the sheet's first composition already sees
            // the row and the form's remembered fields start from it.
            editTransferTx = tx
            showTransferSheet = true
        } else {
            // Setting editTx alone opens the edit sheet. The let block further down decides INCOME
            // or EXPENSE from tx.type.
            editTx = tx
        }
    }

    // Rebuilt on every recomposition, but it holds only constants. Each NavItem carries an English
    // and a Myanmar title, a filled and an outlined icon, and a test tag. The list position is the
    // tab index.
    val navItems = listOf(
        NavItem("Home", "ပင်မ", Icons.Filled.Home, Icons.Outlined.Home, "nav_home"),
        NavItem("History", "မှတ်တမ်း", Icons.Filled.History, Icons.Outlined.History, "nav_history"),
        NavItem("Analytics", "ခွဲခြမ်းစိတ်ဖြာ", Icons.Filled.PieChart, Icons.Outlined.PieChart, "nav_analytics"),
        NavItem("Settings", "ဆက်တင်များ", Icons.Filled.Settings, Icons.Outlined.Settings, "nav_settings")
    )

    // The theme wraps both the lock screen and the main UI, so the dark setting applies to both.
    MyApplicationTheme(darkTheme = darkTheme) {
        // While locked, only the lock screen is composed. The sheet and dialog flags are
        // remembered above this branch, so a sheet or dialog that was open comes back after
        // unlocking.
        if (locked) {
            // AppLockScreen checks entries against lockManager. Its onUnlocked is the only place
            // locked returns to false.
            AppLockScreen(
                language = language,
                lockManager = lockManager,
                onUnlocked = { locked = false }
            )
        } else {
            Scaffold(
                bottomBar = {
                    NavigationBar {
                        // index is both the selection value stored in selectedTab and the branch
                        // key in the when below.
                        navItems.forEachIndexed { index, item ->
                            val selected = selectedTab == index
                            // The localized title doubles as the icon's contentDescription, so the
                            // icon is announced in the chosen language.
                            val title = if (language == AppLanguage.MYANMAR) item.titleMm else item.titleEn
                            // The filled icon marks the selected tab and the outlined icon marks
                            // the others.
                            NavigationBarItem(
                                selected = selected,
                                onClick = { selectedTab = index },
                                icon = {
                                    Icon(
                                        imageVector = if (selected) item.selectedIcon else item.unselectedIcon,
                                        contentDescription = title
                                    )
                                },
                                label = { Text(title) },
                                modifier = Modifier.testTag(item.testTag)
                            )
                        }
                    }
                },
                snackbarHost = {
                    // Shown for as long as the view model keeps the deleted row for undo (8 seconds).
                    if (pendingDelete != null) {
                        // Drawn directly, without a SnackbarHostState, so it has no timeout of its
                        // own. It disappears only when pendingDelete becomes null.
                        Snackbar(
                            modifier = Modifier
                                .padding(12.dp)
                                .testTag("undo_snackbar"),
                            action = {
                                TextButton(
                                    onClick = { vm.undoLastDelete() },
                                    modifier = Modifier.testTag("undo_button")
                                ) {
                                    Text(if (language == AppLanguage.MYANMAR) "ပြန်ယူမည်" else "Undo")
                                }
                            }
                        ) {
                            Text(if (language == AppLanguage.MYANMAR) "စာရင်း ဖျက်လိုက်ပါပြီ" else "Transaction deleted")
                        }
                    }
                }
            ) { innerPadding ->
                val contentModifier = Modifier.padding(innerPadding)
                // Any selectedTab value other than 0, 1 or 2 falls through to Settings.
                when (selectedTab) {
                    // Every money figure is formatted with vm.formatMoney before it reaches
                    // HomeScreen, so the screen shows ready strings in the currency chosen in
                    // Settings.
                    0 -> HomeScreen(
                        uiState = uiState,
                        formattedBalance = vm.formatMoney(uiState.netBalance),
                        formattedIncome = vm.formatMoney(uiState.totalIncome),
                        formattedExpense = vm.formatMoney(uiState.totalExpense),
                        formattedBudget = vm.formatMoney(uiState.monthlyBudget),
                        formattedCashBalance = vm.formatMoney(uiState.cashBalance),
                        formattedKpayBalance = vm.formatMoney(uiState.kpayBalance),
                        onPeriodSelected = { vm.setPeriod(it) },
                        onWalletSelected = { vm.setSelectedWallet(it) },
                        onAddIncomeClick = { addType = TransactionType.INCOME },
                        onAddExpenseClick = { addType = TransactionType.EXPENSE },
                        onExchangeClick = {
                            editTransferTx = null
                            showTransferSheet = true
                        },
                        onViewAllRecordsClick = { selectedTab = 1 },
                        onBudgetClick = { showBudgetSheet = true },
                        onToggleLanguage = { vm.toggleLanguage() },
                        // TransactionItem on Home asks its own confirmation before this runs.
                        onDeleteTransaction = { vm.deleteTransaction(it) },
                        onEditTransaction = openEdit,
                        formatAmountFn = { vm.formatMoney(it) },
                        onAccountClick = { showAccount = true },
                        modifier = contentModifier
                    )
                    // The wallet filter callback may pass null, which is mapped to WalletType.ALL.
                    // The view model therefore never receives a null wallet.
                    1 -> HistoryScreen(
                        uiState = uiState,
                        onSearchChange = { vm.setSearchQuery(it) },
                        onTypeFilterChange = { vm.setTypeFilter(it) },
                        onWalletFilterChange = { vm.setSelectedWallet(it ?: WalletType.ALL) },
                        onCategoryFilterChange = { vm.setCategoryFilter(it) },
                        onPeriodSelected = { vm.setPeriod(it) },
                        onMonthSelected = { vm.setSelectedMonth(it) },
                        // HistoryScreen deletes on tap, so the confirmation is asked here.
                        onDeleteTransaction = { confirmDeleteTx = it },
                        onEditTransaction = openEdit,
                        formatAmountFn = { vm.formatMoney(it) },
                        onExportCsv = { vm.exportCurrentPeriodStatement(context) },
                        onResetFilters = { vm.resetFilters() },
                        modifier = contentModifier
                    )
                    // Both category summaries are computed during composition each time this tab
                    // recomposes, for the period currently held in uiState.
                    2 -> AnalyticsScreen(
                        uiState = uiState,
                        expenseSummaries = vm.getCategorySummaries(TransactionType.EXPENSE, uiState.selectedPeriod),
                        incomeSummaries = vm.getCategorySummaries(TransactionType.INCOME, uiState.selectedPeriod),
                        formattedIncome = vm.formatMoney(uiState.totalIncome),
                        formattedExpense = vm.formatMoney(uiState.totalExpense),
                        onPeriodSelected = { vm.setPeriod(it) },
                        formatAmountFn = { vm.formatMoney(it) },
                        modifier = contentModifier
                    )
                    else -> SettingsPanel(
                        uiState = uiState,
                        darkTheme = darkTheme,
                        hasPin = hasPin,
                        onToggleLanguage = { vm.toggleLanguage() },
                        onCurrencySelected = { vm.setCurrency(it) },
                        onDarkThemeChange = { ThemeManager.setDark(context, it) },
                        onSetPin = {
                            lockManager.setPin(it)
                            hasPin = lockManager.hasPin
                        },
                        onClearPin = {
                            lockManager.clearPin()
                            hasPin = lockManager.hasPin
                        },
                        onBackupClick = { showDataTransfer = true },
                        onNewMonthClick = { showRollover = true },
                        onSharedLedgerClick = { showSharedLedger = true },
                        onAccountClick = { showAccount = true },
                        onClearDataClick = { showClearConfirm = true },
                        modifier = contentModifier
                    )
                }
            }

            // Add income / expense
            addType?.let { type ->
                val closeAdd: () -> Unit = {
                    scope.launch { hideSheet(addSheetState) }.invokeOnCompletion { addType = null }
                }
                // onDismissRequest runs after a swipe or a scrim tap has already dismissed the
                // sheet, so addType is cleared at once with no hide animation to wait for.
                ModalBottomSheet(onDismissRequest = { addType = null }, sheetState = addSheetState) {
                    // With initial = null, the form starts with a blank amount, the first
                    // category, cash, and today's date.
                    TransactionForm(
                        language = language,
                        type = type,
                        initial = null,
                        onSave = { amount, categoryId, note, paymentMethod, timestamp ->
                            vm.addTransaction(type, amount, categoryId, note, paymentMethod, timestamp)
                            closeAdd()
                        },
                        onCancel = closeAdd
                    )
                }
            }

            // Edit income / expense
            editTx?.let { tx ->
                val closeEdit: () -> Unit = {
                    scope.launch { hideSheet(editSheetState) }.invokeOnCompletion { editTx = null }
                }
                // Same dismissal rule as the add sheet: an outside dismissal clears editTx
                // directly, while Save and Cancel go through closeEdit.
                ModalBottomSheet(onDismissRequest = { editTx = null }, sheetState = editSheetState) {
                    // Only INCOME rows are edited as income. Any other type string is treated as
                    // EXPENSE here, and transfers are already routed away by openEdit.
                    val type = if (tx.type == TransactionType.INCOME.name) TransactionType.INCOME else TransactionType.EXPENSE
                    // onSave passes the row's id and syncId to editTransaction together with the
                    // new values and the type fixed above. The form cannot change the type.
                    TransactionForm(
                        language = language,
                        type = type,
                        initial = tx,
                        onSave = { amount, categoryId, note, paymentMethod, timestamp ->
                            vm.editTransaction(tx.id, tx.syncId, type, amount, categoryId, note, paymentMethod, timestamp)
                            closeEdit()
                        },
                        onCancel = closeEdit
                    )
                }
            }

            // Wallet exchange KPay <-> Cash, new or edited
            if (showTransferSheet) {
                // Both flags are reset only after the hide finishes, so the form keeps showing the
                // edited row while the sheet slides away.
                val closeTransfer: () -> Unit = {
                    scope.launch { hideSheet(transferSheetState) }.invokeOnCompletion {
                        showTransferSheet = false
                        editTransferTx = null
                    }
                }
                // An outside dismissal resets both flags at once. A new exchange opened later
                // therefore never inherits a previously edited row.
                ModalBottomSheet(
                    onDismissRequest = {
                        showTransferSheet = false
                        editTransferTx = null
                    },
                    sheetState = transferSheetState
                ) {
                    // Read once for this composition of the sheet content. The onSave lambda uses
                    // this copy to choose between adding and editing.
                    val tx = editTransferTx
                    TransferForm(
                        language = language,
                        initial = tx,
                        onSave = { direction, amount, fee, note ->
                            if (tx == null) {
                                // A new exchange is passed without a timestamp. Only direction,
                                // amount, fee and note come from the form.
                                vm.addTransfer(direction, amount, fee, note)
                            } else {
                                // An edited exchange keeps its original tx.timestamp, because the
                                // exchange form has no date field.
                                vm.editTransfer(tx.id, tx.syncId, direction, amount, fee, note, tx.timestamp)
                            }
                            closeTransfer()
                        },
                        onCancel = closeTransfer
                    )
                }
            }

            // Monthly budget
            if (showBudgetSheet) {
                // Same pattern as the other sheets: showBudgetSheet turns false only after
                // hideSheet's coroutine completes.
                val closeBudget: () -> Unit = {
                    scope.launch { hideSheet(budgetSheetState) }.invokeOnCompletion { showBudgetSheet = false }
                }
                ModalBottomSheet(onDismissRequest = { showBudgetSheet = false }, sheetState = budgetSheetState) {
                    // currentBudget seeds the field once. The form's remember keeps the typed text
                    // even if uiState.monthlyBudget changes while the sheet is open.
                    BudgetForm(
                        language = language,
                        currentBudget = uiState.monthlyBudget,
                        onSave = {
                            vm.setBudgetLimit(it)
                            closeBudget()
                        },
                        onCancel = closeBudget
                    )
                }
            }

            // Only the History tab sets confirmDeleteTx. Home deletes directly after its own
            // confirmation.
            confirmDeleteTx?.let { tx ->
                ConfirmDialog(
                    title = if (language == AppLanguage.MYANMAR) "စာရင်း ဖျက်မည်လား?" else "Delete Transaction?",
                    confirmText = if (language == AppLanguage.MYANMAR) "ဖျက်မည်" else "Delete",
                    confirmTag = "btn_confirm_delete",
                    cancelText = if (language == AppLanguage.MYANMAR) "မဖျက်ပါ" else "Cancel",
                    cancelTag = "btn_cancel_delete",
                    onConfirm = {
                        confirmDeleteTx = null
                        vm.deleteTransaction(tx)
                    },
                    onDismiss = { confirmDeleteTx = null }
                )
            }

            if (showDataTransfer) {
                // totalRecords counts uiState.allTransactions, not the filtered list shown on
                // History.
                DataTransferDialog(
                    language = language,
                    totalRecords = uiState.allTransactions.size,
                    onDismiss = { showDataTransfer = false },
                    onExportBackupFile = { vm.exportBackupFile(it) },
                    onGetBackupJsonString = { vm.getBackupJsonString() },
                    // The view model reports on Dispatchers.IO; the dialog's toasts need the main thread.
                    onImportBackupFromUri = { ctx, uri, replaceAll, onResult ->
                        vm.importBackupFromUri(ctx, uri, replaceAll) { scope.launch(Dispatchers.Main) { onResult(it) } }
                    },
                    onImportBackupFromJsonString = { json, replaceAll, onResult ->
                        vm.importBackupFromJsonString(json, replaceAll) { scope.launch(Dispatchers.Main) { onResult(it) } }
                    }
                )
            }

            if (showRollover) {
                // Looks up the active month's entry to get its localized label. If availableMonths
                // has no entry with that key, the dialog shows the raw activeMonthKey string
                // instead.
                val activeMonth = uiState.availableMonths.firstOrNull { it.key == uiState.activeMonthKey }
                // The current net balance is offered as the remaining balance. The dialog returns
                // the new month key, the opening balance and whether to export, and startNewMonth
                // gets the context for that export.
                MonthRolloverDialog(
                    language = language,
                    currency = uiState.currency,
                    activeMonthKey = uiState.activeMonthKey,
                    previousMonthLabel = activeMonth?.let {
                        if (language == AppLanguage.MYANMAR) it.labelMm else it.labelEn
                    } ?: uiState.activeMonthKey,
                    netRemainingBalance = uiState.netBalance,
                    formattedNetBalance = vm.formatMoney(uiState.netBalance),
                    onDismiss = { showRollover = false },
                    onConfirmRollover = { newMonthKey, openingBalance, doExport ->
                        vm.startNewMonth(newMonthKey, openingBalance, doExport, context)
                    }
                )
            }

            if (showSharedLedger) {
                // The dialog shows syncCode, isSyncEnabled and isSyncing straight from uiState, so
                // it follows the view model's state. showSharedLedger only controls whether the
                // dialog is shown.
                SharedLedgerDialog(
                    language = language,
                    currentSyncCode = uiState.syncCode,
                    isSyncEnabled = uiState.isSyncEnabled,
                    isSyncing = uiState.isSyncing,
                    onDismiss = { showSharedLedger = false },
                    onEnableSync = { vm.enableSharedLedger(it) },
                    onDisableSync = { vm.disableSharedLedger() },
                    onSyncNow = { vm.syncNow() }
                )
            }

            if (showAccount) {
                // The password stays inside AccountDialog. Only the e-mail lives at App level, so
                // Google sign-in can read and write it too.
                AccountDialog(
                    language = language,
                    uiState = uiState,
                    email = accountEmail,
                    onSignUp = { pass, onResult -> vm.signUpWithEmail(accountEmail.value, pass, onResult) },
                    onSignIn = { pass, onResult -> vm.signInWithEmail(accountEmail.value, pass, onResult) },
                    onChangePassword = { pass, onResult -> vm.changePassword(pass, onResult) },
                    onSignOut = { vm.logoutAccount() },
                    onGoogleSignIn = {
                        scope.launch {
                            // Runs in a coroutine from scope. It is given two fallbacks: launching
                            // the system account picker, whose result returns through
                            // googlePickerLauncher, and opening the manual e-mail dialog below.
                            googleSignIn(
                                ctx = context,
                                onSetPendingGoogleEmail = { vm.loginWithGoogleAccount(it) },
                                language = language,
                                launchGooglePicker = {
                                    googlePickerLauncher.launch(
                                        AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
                                    )
                                },
                                onShowGoogleSignInDialog = { showGoogleEmailDialog = true },
                                email = accountEmail
                            )
                        }
                    },
                    onDismiss = { showAccount = false }
                )
            }

            if (showGoogleEmailDialog) {
                // remember runs when the dialog enters composition, so each opening starts from
                // the current accountEmail value. Typing here does not write back to accountEmail.
                var typedEmail by remember { mutableStateOf(accountEmail.value) }
                // Confirm sends the trimmed text to loginWithGoogleAccount and closes the dialog.
                // Cancel and outside taps close it without any call.
                AlertDialog(
                    onDismissRequest = { showGoogleEmailDialog = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                vm.loginWithGoogleAccount(typedEmail.trim())
                                showGoogleEmailDialog = false
                            },
                            modifier = Modifier.testTag("google_email_confirm")
                        ) {
                            Text(if (language == AppLanguage.MYANMAR) "ဝင်မည်" else "Sign in")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showGoogleEmailDialog = false }) {
                            Text(if (language == AppLanguage.MYANMAR) "မလုပ်တော့ပါ" else "Cancel")
                        }
                    },
                    title = { Text(if (language == AppLanguage.MYANMAR) "Google အကောင့် Email" else "Google account e-mail") },
                    text = {
                        OutlinedTextField(
                            value = typedEmail,
                            onValueChange = { typedEmail = it },
                            label = { Text("Email") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("google_email_field")
                        )
                    }
                )
            }

            if (showClearConfirm) {
                // clearAllData is called first, then the flag is reset. Dismissing the dialog
                // calls nothing on the view model.
                ConfirmDialog(
                    title = if (language == AppLanguage.MYANMAR) "ဒေတာအားလုံး ဖျက်မည်လား?" else "Clear all data?",
                    confirmText = if (language == AppLanguage.MYANMAR) "အားလုံး ဖျက်မည်" else "Delete all",
                    confirmTag = "btn_confirm_clear",
                    cancelText = if (language == AppLanguage.MYANMAR) "မဖျက်ပါ" else "Cancel",
                    cancelTag = "btn_cancel_clear",
                    onConfirm = {
                        vm.clearAllData()
                        showClearConfirm = false
                    },
                    onDismiss = { showClearConfirm = false }
                )
            }
        }
    }
}

/** A yes/no question; onDismiss serves the cancel button and closing the dialog alike. */
@Composable
private fun ConfirmDialog(
    title: String,
    confirmText: String,
    confirmTag: String,
    cancelText: String,
    cancelTag: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The cancel button and a tap outside both call onDismiss, so callers clear their flag in one
    // place.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onConfirm, modifier = Modifier.testTag(confirmTag)) {
                Text(confirmText)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag(cancelTag)) {
                Text(cancelText)
            }
        },
        title = { Text(title) }
    )
}

/**
 * Amount, category, note, wallet and date for one income or expense. The date is typed as
 * yyyy-MM-dd and keeps the time of day of the edited row (or of now for a new one).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TransactionForm(
    language: AppLanguage,
    type: TransactionType,
    initial: TransactionEntity?,
    onSave: (amount: Double, categoryId: String, note: String, paymentMethod: String, timestamp: Long) -> Unit,
    onCancel: () -> Unit
) {
    // Short flag reused for every label choice in the form.
    val mm = language == AppLanguage.MYANMAR
    // Depends on type only. When editing a row whose categoryId is not in this list, the id is
    // kept and no chip shows as selected until one is tapped.
    val categories = if (type == TransactionType.INCOME) CategoriesData.incomeCategories else CategoriesData.expenseCategories
    // Fixed at first composition: the edited row's timestamp, or the moment a new form opened. Its
    // time of day is reused when saving.
    val baseTime = remember { initial?.timestamp ?: System.currentTimeMillis() }
    // An existing amount is shown through plainNumber, e.g. 5000.0 as "5000". A new row starts
    // blank.
    var amountText by remember { mutableStateOf(initial?.amount?.let { plainNumber(it) } ?: "") }
    // For a new row this needs a non-empty category list, since first() throws on an empty one.
    // The elvis evaluates it only when initial is null.
    var categoryId by remember { mutableStateOf(initial?.categoryId ?: categories.first().id) }
    var note by remember { mutableStateOf(initial?.note ?: "") }
    // "cash" is the default wallet id for a new row. An edited row keeps its own paymentMethod
    // even if no chip below matches it.
    var paymentMethod by remember { mutableStateOf(initial?.paymentMethod ?: "cash") }
    // Formats with the same pattern and Locale.US that dateWithTimeOf parses, both in the device
    // time zone. A date left untouched therefore saves as the same day.
    var dateText by remember { mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(baseTime))) }
    // Both error flags are set only by Save, and each is cleared as soon as its field is edited.
    var amountError by remember { mutableStateOf(false) }
    var dateError by remember { mutableStateOf(false) }

    // verticalScroll lets the form scroll inside the sheet when its content is taller than the
    // space available.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Editing wins over type when choosing the title, so an edited income row reads as an
        // edit, not an add.
        Text(
            text = when {
                initial != null -> if (mm) "စာရင်း ပြင်ရန်" else "Edit Transaction"
                type == TransactionType.INCOME -> if (mm) "ဝင်ငွေ ထည့်ရန်" else "Add Income"
                else -> if (mm) "ထွက်ငွေ ထည့်ရန်" else "Add Expense"
            },
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        NumberField(
            value = amountText,
            onValueChange = { amountText = it; amountError = false },
            label = if (mm) "ပမာဏ" else "Amount",
            isError = amountError,
            tag = "amount_field"
        )
        Text(if (mm) "အမျိုးအမည်" else "Category", fontWeight = FontWeight.SemiBold)
        // FlowRow wraps the chips onto extra lines when the categories do not fit in one row.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            categories.forEach { cat ->
                FilterChip(
                    selected = categoryId == cat.id,
                    onClick = { categoryId = cat.id },
                    label = { Text(if (mm) cat.nameMm else cat.nameEn) },
                    modifier = Modifier.testTag("category_${cat.id}")
                )
            }
        }
        NoteField(value = note, onValueChange = { note = it }, mm = mm)
        Text(if (mm) "ပိုက်ဆံအိတ်" else "Wallet", fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only entries whose id equals WalletType.CASH.id or WalletType.KPAY.id are offered.
            // Other entries of defaultPaymentMethods never appear in this form.
            defaultPaymentMethods.filter { it.id == WalletType.CASH.id || it.id == WalletType.KPAY.id }.forEach { method ->
                FilterChip(
                    selected = paymentMethod == method.id,
                    onClick = { paymentMethod = method.id },
                    label = { Text(if (mm) method.nameMm else method.nameEn) },
                    modifier = Modifier.testTag("payment_${method.id}")
                )
            }
        }
        // A plain text field with no picker. Whether the date is valid is checked only on Save.
        OutlinedTextField(
            value = dateText,
            onValueChange = { dateText = it; dateError = false },
            label = { Text(if (mm) "ရက်စွဲ (yyyy-MM-dd)" else "Date (yyyy-MM-dd)") },
            isError = dateError,
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("date_field")
        )
        // Save parses both inputs before deciding and sets both error flags, so a bad amount and a
        // bad date are flagged together. Example: amount "0" with date "2024-13-01" marks both
        // fields and calls nothing. Amount "12.5" with "2024-03-05" calls onSave with 12.5 and
        // that day at baseTime's time of day.
        FormButtons(
            language = language,
            onSave = {
                val amount = amountText.trim().toDoubleOrNull()
                val timestamp = dateWithTimeOf(dateText, baseTime)
                amountError = amount == null || amount <= 0.0
                dateError = timestamp == null
                if (amount != null && amount > 0.0 && timestamp != null) {
                    // The form does not close itself. The caller's onSave saves through the view
                    // model and then hides the sheet.
                    onSave(amount, categoryId, note, paymentMethod, timestamp)
                }
            },
            onCancel = onCancel
        )
    }
}

/**
 * Direction, amount, fee and note for a KPay <-> Cash exchange.
 */
@Composable
private fun TransferForm(
    language: AppLanguage,
    initial: TransactionEntity?,
    onSave: (direction: TransferDirection, amount: Double, fee: Double, note: String) -> Unit,
    onCancel: () -> Unit
) {
    // Short flag reused for every label choice in the form.
    val mm = language == AppLanguage.MYANMAR
    // For an edited exchange, this picks the direction whose fromWallet equals the stored
    // paymentMethod. When no entry matches, the form starts on KPAY_TO_CASH.
    var direction by remember {
        mutableStateOf(
            TransferDirection.entries.find { it.fromWallet == initial?.paymentMethod } ?: TransferDirection.KPAY_TO_CASH
        )
    }
    // An existing amount is shown through plainNumber, and a new exchange starts blank.
    var amountText by remember { mutableStateOf(initial?.amount?.let { plainNumber(it) } ?: "") }
    // A zero or missing fee shows as an empty field, matching the Save rule that blank means 0.0.
    // Example: 0.0 shows "", 250.0 shows "250".
    var feeText by remember { mutableStateOf(initial?.transferFee?.takeIf { it > 0.0 }?.let { plainNumber(it) } ?: "") }
    var note by remember { mutableStateOf(initial?.note ?: "") }
    var amountError by remember { mutableStateOf(false) }
    var feeError by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = if (initial != null) {
                if (mm) "ငွေလဲလှယ်မှု ပြင်ရန်" else "Edit Exchange"
            } else {
                if (mm) "ငွေလဲလှယ်ရန်" else "Wallet Exchange"
            },
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        // One chip per TransferDirection entry, in declaration order, each on its own row of the
        // Column. Adding an entry adds a chip.
        TransferDirection.entries.forEach { d ->
            FilterChip(
                selected = direction == d,
                onClick = { direction = d },
                label = { Text(if (mm) d.labelMm else d.labelEn) },
                modifier = Modifier.testTag("direction_${d.id}")
            )
        }
        NumberField(
            value = amountText,
            onValueChange = { amountText = it; amountError = false },
            label = if (mm) "ပမာဏ" else "Amount",
            isError = amountError,
            tag = "amount_field"
        )
        // A separate error flag lets the fee be flagged without touching the amount field.
        NumberField(
            value = feeText,
            onValueChange = { feeText = it; feeError = false },
            label = if (mm) "ဝန်ဆောင်ခ" else "Fee",
            isError = feeError,
            tag = "fee_field"
        )
        NoteField(value = note, onValueChange = { note = it }, mm = mm)
        // The amount must be above 0 and the fee at least 0. Example: amount "1000" with a blank
        // fee calls onSave with 1000.0 and 0.0. A fee of "-5" or "abc" flags the fee field and
        // saves nothing.
        FormButtons(
            language = language,
            onSave = {
                val amount = amountText.trim().toDoubleOrNull()
                // A blank fee means no fee.
                val fee = if (feeText.isBlank()) 0.0 else feeText.trim().toDoubleOrNull()
                amountError = amount == null || amount <= 0.0
                feeError = fee == null || fee < 0.0
                if (amount != null && amount > 0.0 && fee != null && fee >= 0.0) {
                    // As in TransactionForm, the caller's onSave decides between add and edit and
                    // then closes the sheet.
                    onSave(direction, amount, fee, note)
                }
            },
            onCancel = onCancel
        )
    }
}

/**
 * Edits the monthly budget as one number. Zero or more is accepted, and blank or negative text is
 * flagged. A current budget of 0 shows an empty field, so keeping 0 means typing 0 again.
 */
@Composable
private fun BudgetForm(
    language: AppLanguage,
    currentBudget: Double,
    onSave: (Double) -> Unit,
    onCancel: () -> Unit
) {
    val mm = language == AppLanguage.MYANMAR
    // A positive budget is shown through plainNumber, e.g. 150000.0 as "150000".
    var budgetText by remember { mutableStateOf(if (currentBudget > 0.0) plainNumber(currentBudget) else "") }
    var budgetError by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = if (mm) "လစဉ် ဘတ်ဂျက်" else "Monthly Budget",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )
        NumberField(
            value = budgetText,
            onValueChange = { budgetText = it; budgetError = false },
            label = if (mm) "ဘတ်ဂျက် ပမာဏ" else "Budget amount",
            isError = budgetError,
            tag = "budget_field"
        )
        FormButtons(
            language = language,
            onSave = {
                val amount = budgetText.trim().toDoubleOrNull()
                budgetError = amount == null || amount < 0.0
                if (amount != null && amount >= 0.0) onSave(amount)
            },
            onCancel = onCancel
        )
    }
}

/** One-line decimal field of the forms: amount, fee, budget. */
@Composable
private fun NumberField(value: String, onValueChange: (String) -> Unit, label: String, isError: Boolean, tag: String) {
    // KeyboardType.Decimal only chooses the on-screen keyboard. The field still accepts any text,
    // which is why every form parses and checks its value on Save.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        isError = isError,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
    )
}

/** The note field of the transaction and exchange forms. */
@Composable
private fun NoteField(value: String, onValueChange: (String) -> Unit, mm: Boolean) {
    // Not singleLine, unlike the number fields, so a note may wrap over several lines.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(if (mm) "မှတ်ချက်" else "Note") },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("note_field")
    )
}

/**
 * Cancel on the left and Save on the right, each weight(1f) so they share the row equally. Every
 * form uses the same two test tags.
 */
@Composable
private fun FormButtons(language: AppLanguage, onSave: () -> Unit, onCancel: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier
                .weight(1f)
                .testTag("cancel_button")
        ) {
            Text(if (language == AppLanguage.MYANMAR) "မလုပ်တော့ပါ" else "Cancel")
        }
        Button(
            onClick = onSave,
            modifier = Modifier
                .weight(1f)
                .testTag("save_button")
        ) {
            Text(if (language == AppLanguage.MYANMAR) "သိမ်းမည်" else "Save")
        }
    }
}

/**
 * The Settings tab: one plain control for each setting the view model, ThemeManager and
 * AuthLockManager offer, and buttons that open the backup, new-month, shared-ledger, account
 * and clear-data dialogs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SettingsPanel(
    uiState: TrackerUiState,
    darkTheme: Boolean,
    hasPin: Boolean,
    onToggleLanguage: () -> Unit,
    onCurrencySelected: (String) -> Unit,
    onDarkThemeChange: (Boolean) -> Unit,
    onSetPin: (String) -> Unit,
    onClearPin: () -> Unit,
    onBackupClick: () -> Unit,
    onNewMonthClick: () -> Unit,
    onSharedLedgerClick: () -> Unit,
    onAccountClick: () -> Unit,
    onClearDataClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val mm = uiState.language == AppLanguage.MYANMAR
    // The only state of the panel. It is kept only while the Settings tab is composed, so
    // switching tabs drops a half-typed PIN.
    var pinText by remember { mutableStateOf("") }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = if (mm) "ဆက်တင်များ" else "Settings",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )

        // The label names the current language, and a tap switches to the other through the view
        // model.
        Button(
            onClick = onToggleLanguage,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("settings_language")
        ) {
            Text(if (mm) "ဘာသာစကား: မြန်မာ" else "Language: English")
        }

        Text(if (mm) "ငွေကြေး" else "Currency", fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The currencies formatMoney knows
            listOf("MMK", "USD", "EUR", "THB", "SGD").forEach { code ->
                FilterChip(
                    selected = uiState.currency == code,
                    onClick = { onCurrencySelected(code) },
                    label = { Text(code) },
                    modifier = Modifier.testTag("currency_$code")
                )
            }
        }

        // The Switch is controlled: it shows ThemeManager's value, so it moves only when that flow
        // changes after onDarkThemeChange.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (mm) "အမှောင် ပုံစံ" else "Dark theme",
                modifier = Modifier.weight(1f)
            )
            Switch(
                checked = darkTheme,
                onCheckedChange = onDarkThemeChange,
                modifier = Modifier.testTag("settings_dark_theme")
            )
        }

        Text(if (mm) "အက်ပ် လော့ခ် PIN" else "App lock PIN", fontWeight = FontWeight.SemiBold)
        // Shows App's hasPin copy, which App refreshes after every set or clear.
        Text(
            text = if (hasPin) {
                if (mm) "PIN သတ်မှတ်ထားသည်" else "PIN is set"
            } else {
                if (mm) "PIN မသတ်မှတ်ရသေးပါ" else "No PIN set"
            },
            modifier = Modifier.testTag("pin_status")
        )
        // Example: typing "12a345" leaves "1234" in the field. The text is masked, and the digit
        // keypad is requested.
        OutlinedTextField(
            value = pinText,
            // Digits only, at most four
            onValueChange = { input -> pinText = input.filter { it.isDigit() }.take(4) },
            label = { Text(if (mm) "ဂဏန်း ၄ လုံး PIN" else "4-digit PIN") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("pin_field")
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Enabled only with exactly four digits. After setting, the field is emptied so the
            // PIN does not stay in it.
            Button(
                onClick = {
                    onSetPin(pinText)
                    pinText = ""
                },
                enabled = pinText.length == 4,
                modifier = Modifier.testTag("pin_set_button")
            ) {
                Text(if (mm) "PIN သတ်မှတ်မည်" else "Set PIN")
            }
            // Enabled only while a PIN exists. Once it is cleared, App's ON_STOP observer no
            // longer locks the app.
            OutlinedButton(
                onClick = onClearPin,
                enabled = hasPin,
                modifier = Modifier.testTag("pin_clear_button")
            ) {
                Text(if (mm) "PIN ဖျက်မည်" else "Clear PIN")
            }
        }

        Spacer(modifier = Modifier.height(4.dp))
        // Each button only opens a dialog in App. Even "Clear all data" first shows a confirmation
        // before anything is deleted.
        SettingsButton(if (mm) "အရန်သိမ်းရန် (Backup)" else "Backup", "settings_backup", onBackupClick)
        SettingsButton(if (mm) "လသစ် စတင်ရန်" else "New month", "settings_new_month", onNewMonthClick)
        SettingsButton(if (mm) "မျှဝေ စာရင်း" else "Shared ledger", "settings_shared_ledger", onSharedLedgerClick)
        SettingsButton(if (mm) "အကောင့်" else "Account", "settings_account", onAccountClick)
        SettingsButton(if (mm) "ဒေတာအားလုံး ဖျက်ရန်" else "Clear all data", "settings_clear_data", onClearDataClick)
    }
}

@Composable
private fun SettingsButton(text: String, tag: String, onClick: () -> Unit) {
    // Full-width outlined button shared by the five dialog-opening rows, so they all look alike.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
    ) {
        Text(text)
    }
}

/**
 * E-mail account: sign up, sign in, change password (the password field holds the new one),
 * sign out, and Google sign-in. The view model's result message is shown under the fields.
 */
@Composable
private fun AccountDialog(
    language: AppLanguage,
    uiState: TrackerUiState,
    email: MutableState<String>,
    onSignUp: (String, (Boolean, String) -> Unit) -> Unit,
    onSignIn: (String, (Boolean, String) -> Unit) -> Unit,
    onChangePassword: (String, (Boolean, String) -> Unit) -> Unit,
    onSignOut: () -> Unit,
    onGoogleSignIn: () -> Unit,
    onDismiss: () -> Unit
) {
    // Short flag reused for every label choice in the dialog.
    val mm = language == AppLanguage.MYANMAR
    // Local to the dialog and never cleared after an action. It is lost when the dialog leaves
    // composition.
    var password by remember { mutableStateOf("") }
    // Holds the text of the latest result from any action. Null hides the message line.
    var message by remember { mutableStateOf<String?>(null) }
    // The success flag is ignored. Only the message text is shown, so success and failure differ
    // only in wording.
    val onResult: (Boolean, String) -> Unit = { _, msg -> message = msg }

    // Has only a Close button. Every account action sits inside the text column, and none of them
    // closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("account_close")) {
                Text(if (mm) "ပိတ်မည်" else "Close")
            }
        },
        title = { Text(if (mm) "အကောင့်" else "Account") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Read from uiState, so the status changes as soon as the view model reports a
                // sign-in or sign-out. A null userEmail shows nothing after the prefix.
                Text(
                    text = if (uiState.isLoggedIn) {
                        (if (mm) "ဝင်ထားသည်: " else "Signed in: ") + (uiState.userEmail ?: "")
                    } else {
                        if (mm) "အကောင့် မဝင်ရသေးပါ" else "Not signed in"
                    },
                    modifier = Modifier.testTag("account_status")
                )
                // Writes straight into App's accountEmail, which App's sign-up and sign-in lambdas
                // read at click time.
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    label = { Text("Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("account_email_field")
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(if (mm) "စကားဝှက်" else "Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("account_password_field")
                )
                message?.let {
                    Text(it, modifier = Modifier.testTag("account_message"))
                }
                // Only the password and the result callback are passed. App adds the e-mail from
                // accountEmail.
                Button(
                    onClick = { onSignUp(password, onResult) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("account_sign_up")
                ) { Text(if (mm) "အကောင့်သစ် ဖွင့်မည်" else "Sign up") }
                Button(
                    onClick = { onSignIn(password, onResult) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("account_sign_in")
                ) { Text(if (mm) "ဝင်မည်" else "Sign in") }
                // Uses the same password field as the new password. App does not pass the e-mail
                // for this call.
                OutlinedButton(
                    onClick = { onChangePassword(password, onResult) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("account_change_password")
                ) { Text(if (mm) "စကားဝှက် ပြောင်းမည်" else "Change password") }
                // The sign-out message is set here right away, not from a view model result,
                // because logoutAccount takes no callback.
                OutlinedButton(
                    onClick = {
                        onSignOut()
                        message = if (mm) "အကောင့်မှ ထွက်ပြီးပါပြီ" else "Signed out"
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("account_sign_out")
                ) { Text(if (mm) "ထွက်မည်" else "Sign out") }
                // Google sign-in runs in App. This dialog stays open, and the picker or the e-mail
                // dialog opens over it.
                OutlinedButton(
                    onClick = onGoogleSignIn,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("account_google_sign_in")
                ) { Text(if (mm) "Google ဖြင့် ဝင်မည်" else "Sign in with Google") }
            }
        }
    )
}

/** 5000.0 -> "5000", 12.5 -> "12.5" */
private fun plainNumber(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/**
 * Parses a yyyy-MM-dd date and gives it the time of day of baseTime; null if the text is no
 * valid date.
 */
private fun dateWithTimeOf(text: String, baseTime: Long): Long? {
    // isLenient = false makes impossible dates such as 2024-02-30 fail instead of rolling over
    // into March. The parse uses the device's default time zone.
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
    // ParseException is turned into null, and the elvis then returns null from the function, so
    // the caller flags the date field.
    val day = try {
        sdf.parse(text.trim())
    } catch (_: ParseException) {
        null
    } ?: return null
    // The base Calendar reads the time of day of baseTime in the default time zone, the same zone
    // the parse used.
    val base = Calendar.getInstance().apply { timeInMillis = baseTime }
    // Example: text "2024-03-05" with baseTime at 14:30:10.250 local gives the millisecond value
    // of 2024-03-05 14:30:10.250 local.
    return Calendar.getInstance().apply {
        // Setting time to the parsed Date gives midnight of that day. The four set calls then copy
        // hour, minute, second and millisecond from base.
        time = day
        set(Calendar.HOUR_OF_DAY, base.get(Calendar.HOUR_OF_DAY))
        set(Calendar.MINUTE, base.get(Calendar.MINUTE))
        set(Calendar.SECOND, base.get(Calendar.SECOND))
        set(Calendar.MILLISECOND, base.get(Calendar.MILLISECOND))
    }.timeInMillis
}
