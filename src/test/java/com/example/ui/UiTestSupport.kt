/*
 * Helpers for Compose UI tests that run MainActivity under Robolectric. FreshAppSingletons resets
 * process-wide singletons by reflection. It only helps when it runs before the activity, and with
 * it the database and view model, is created. The AppRule extensions reach the activity's
 * TrackerViewModel to read or seed rows, and act on nodes found by test tag. All waiting goes
 * through waitFor.
 */
package com.example.ui

import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.MainActivity
import com.example.data.local.AppDatabase
import com.example.data.local.TransactionEntity
import com.example.data.model.TransactionType
import com.example.ui.viewmodel.TrackerViewModel
import org.junit.rules.ExternalResource
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Shared steps of the UI tests (HomeTabTest, HistoryTabTest): no test class here.
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Each Robolectric test gets a new Application and data directory, but AppDatabase.INSTANCE,
 * lifecycle's AndroidViewModelFactory instance (which hands its first Application to every
 * TrackerViewModel) and FileProvider's path cache live for the whole JVM: without this, a later
 * test's view model reads the first test's prefs and database, and FileProvider refuses its files.
 */
class FreshAppSingletons : ExternalResource() {
    override fun before() {
        // The field is private and static, so it is opened by reflection. The old database is
        // closed before its reference is nulled, which releases its connection, and a static field
        // takes null as receiver.
        val db = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (db.get(null) as AppDatabase?)?.close()
        db.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}

/**
 * Returns the TrackerViewModel held in the activity's ViewModelStore for this class, creating it
 * there only if none is held.
 */
val AppRule.vm: TrackerViewModel get() = ViewModelProvider(activity as ComponentActivity)[TrackerViewModel::class.java]
/**
 * This is read anew from the current state on every access, so conditions passed to waitFor see
 * later updates.
 */
val AppRule.rows: List<TransactionEntity> get() = vm.uiState.value.allTransactions

/**
 * Each poll first lets Compose and the main looper go idle, then sleeps 10 ms so background writes
 * can land. After 5 seconds waitUntil fails, naming what.
 */
fun AppRule.waitFor(what: String, condition: () -> Boolean) =
    waitUntil(what, 5_000) { waitForIdle(); Thread.sleep(10); condition() }

/**
 * Counts matches instead of fetching one node, so no match gives false rather than an assertion
 * error. The tag must match exactly.
 */
fun AppRule.exists(tag: String) = onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.TestTag, tag)).fetchSemanticsNodes().isNotEmpty()

/** Tags of the shown nodes whose tag starts with prefix, e.g. "tx_item_" rows. */
fun AppRule.tagsStartingWith(prefix: String): Set<String> =
    onAllNodes(SemanticsMatcher("tag $prefix*") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true })
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] }.toSet()

/**
 * single throws when no row, or more than one row, carries this note, so seeded notes must be
 * unique.
 */
fun AppRule.idOf(note: String) = rows.single { it.note == note }.id

/** The node by tag, scrolled into view when it sits in a scrolling column. */
fun AppRule.node(tag: String): SemanticsNodeInteraction = onNodeWithTag(tag).also {
    // performScrollTo fails on a node with no scrollable ancestor, so it is only called when one
    // exists.
    if (onAllNodes(hasTestTag(tag) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) it.performScrollTo()
}

fun AppRule.tap(tag: String) = node(tag).performClick()

/**
 * Replaces the field's whole text rather than appending to it.
 */
fun AppRule.type(tag: String, text: String) = node(tag).performTextReplacement(text)

/** Existing rows for tests that only need them there, through the app's own view model. */
fun AppRule.seed(vararg txs: Seed) {
    val before = rows.size
    txs.forEach { vm.addTransaction(it.type, it.amount, it.categoryId, it.note, it.wallet, it.timestamp) }
    // The wait ends once the count has grown by exactly the number of seeds: 3 rows and 2 seeds
    // end at 5.
    waitFor("seeded rows") { rows.size == before + txs.size }
}

data class Seed(
    val type: TransactionType, val amount: Double, val categoryId: String, val note: String,
    val wallet: String, val timestamp: Long = System.currentTimeMillis()
)

/**
 * Uses the default time zone. Locale.US keeps the digits ASCII.
 */
fun dayText(ts: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ts))

/**
 * Calendar.add carries over month and year ends and keeps the current time of day.
 */
fun daysAgo(days: Int): Long = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -days) }.timeInMillis

/**
 * Digits are not pattern letters, so 01 is copied as it stands, giving the first day of the
 * current month.
 */
fun firstOfThisMonth(): String = SimpleDateFormat("yyyy-MM-01", Locale.US).format(Date())
