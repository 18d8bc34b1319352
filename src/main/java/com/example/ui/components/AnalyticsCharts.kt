/*
 * Draws the analytics visuals in Compose: a card comparing income and expense totals, a ring chart
 * of category shares, and a tappable list of categories. Each composable takes values that are
 * already computed, such as formatted totals and CategorySummary percentages and amounts, and only
 * lays them out; percentages are read on a 0-100 scale. Colours come from the theme and from each
 * category's own colour. Labels are in Myanmar when the AppLanguage is MYANMAR and in English
 * otherwise. Test tags mark the card, the chart and each category row.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.AppLanguage
import com.example.data.model.TransactionType
import com.example.ui.theme.ExpenseRose
import com.example.ui.theme.IncomeEmerald
import com.example.ui.viewmodel.CategorySummary
import java.util.Locale

/**
 * Income and expense totals for the period, with a bar split by their shares.
 */
@Composable
fun IncomeVsExpenseComparisonCard(
    income: Double,
    expense: Double,
    lang: AppLanguage,
    formattedIncome: String,
    formattedExpense: String
) {
    // Any language other than MYANMAR gets English labels.
    val isMm = lang == AppLanguage.MYANMAR
    // The total is used only to work out the bar's split, not shown.
    val total = income + expense
    // With nothing recorded the bar is an even split.
    val incomeShare = if (total > 0) (income / total).toFloat() else 0.5f
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("income_vs_expense_card"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // SpaceBetween puts income at the left edge and expense, end-aligned, at the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text(if (isMm) "ဝင်ငွေ" else "Income", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(formattedIncome, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = IncomeEmerald)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(if (isMm) "ထွက်ငွေ" else "Expense", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(formattedExpense, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = ExpenseRose)
                }
            }
            // The filled part is the income share in income colour, and the rest of the track
            // shows in expense colour, so the bar reads as the split. Example: income 300, expense
            // 100 gives total 400 and share 0.75, so three quarters of the bar is green. A zero
            // gap and an empty stop indicator make the two colours meet cleanly.
            LinearProgressIndicator(
                progress = { incomeShare },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(10.dp)
                    .clip(RoundedCornerShape(5.dp)),
                color = IncomeEmerald,
                trackColor = ExpenseRose,
                gapSize = 0.dp,
                drawStopIndicator = {}
            )
        }
    }
}

/**
 * Ring chart: one arc per summary, sized by its percentage (0-100) and drawn in its category
 * colour, starting at the top and going clockwise. The total and its label sit in the middle. An
 * empty list draws a plain track ring.
 */
@Composable
fun DonutChart(
    summaries: List<CategorySummary>,
    totalFormatted: String,
    totalLabel: String
) {
    // Read here because MaterialTheme is only available in composable code and the Canvas draw
    // block is not composable.
    val trackColor = MaterialTheme.colorScheme.surfaceVariant
    Box(
        modifier = Modifier
            .size(220.dp)
            .testTag("donut_chart"),
        contentAlignment = Alignment.Center
    ) {
        // A stroke is centred on the arc's path, so half of the 28dp width (14dp) lies outside the
        // arc bounds; the 16dp padding keeps it inside the 220dp box.
        Canvas(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            val stroke = Stroke(width = 28.dp.toPx())
            // The full track ring goes first, so any part the category arcs leave uncovered shows
            // the track colour.
            drawArc(color = trackColor, startAngle = 0f, sweepAngle = 360f, useCenter = false, style = stroke)
            // In drawArc, 0 degrees points to 3 o'clock and angles grow clockwise, so -90 starts
            // the first arc at 12 o'clock.
            var startAngle = -90f
            summaries.forEach { summary ->
                val sweep = summary.percentage / 100f * 360f
                // A percentage maps to percentage/100 of a full turn. Example: shares 25 and 50
                // give sweeps of 90 and 180, so the arcs run from -90 to 0 and from 0 to 180, with
                // the last quarter left as track.
                drawArc(
                    color = Color(summary.category.colorHex),
                    startAngle = startAngle,
                    sweepAngle = sweep,
                    useCenter = false,
                    style = stroke
                )
                // Each arc starts where the previous one ended.
                startAngle += sweep
            }
        }
        // The Box's centre alignment places this text block in the ring's hole.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = totalLabel,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            Text(
                text = totalFormatted,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * One row per summary: icon, name, transaction count, amount with the currency code, share and a
 * bar. Tapping a row reports its summary through onCategorySelected. The rows sit in a plain
 * Column, as the list is placed inside a LazyColumn item.
 */
@Composable
fun CategoryBreakdownList(
    summaries: List<CategorySummary>,
    lang: AppLanguage,
    selectedTypeTab: TransactionType,
    currency: String,
    onCategorySelected: (CategorySummary) -> Unit
) {
    val isMm = lang == AppLanguage.MYANMAR
    // Every row uses one amount colour, chosen by the selected tab rather than by category.
    val amountColor = if (selectedTypeTab == TransactionType.INCOME) IncomeEmerald else ExpenseRose
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rows are built eagerly with forEach, one card per summary, in list order.
        summaries.forEach { summary ->
            val categoryColor = Color(summary.category.colorHex)
            // The whole card is the tap target and passes its own summary back.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onCategorySelected(summary) }
                    .testTag("category_row_${summary.category.id}"),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A badge pairs a 15%-alpha fill of the category colour with the icon
                        // tinted in the full colour.
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(categoryColor.copy(alpha = 0.15f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = getCategoryIcon(summary.category.iconKey),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = categoryColor
                            )
                        }
                        // weight(1f) gives the name column the space left over after the badge and
                        // amounts, and a long name is cut to one line with an ellipsis.
                        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
                            Text(
                                text = if (isMm) summary.category.nameMm else summary.category.nameEn,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                text = "${summary.transactionCount} ${if (isMm) "ကြိမ်" else "transactions"}",
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            // The currency code follows the formatted amount after one space.
                            Text(
                                text = "${formatPlainAmount(summary.amount)} $currency",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                color = amountColor
                            )
                            // Locale.US keeps a dot as the decimal separator whatever the device
                            // locale; for example, 12.34 shows as "12.3%".
                            Text(
                                text = String.format(Locale.US, "%.1f%%", summary.percentage),
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // Dividing by 100 maps the 0-100 share to 0-1, and the clamp keeps the bar in
                    // range: 120 shows a full bar and a negative value an empty one.
                    LinearProgressIndicator(
                        progress = { (summary.percentage / 100f).coerceIn(0f, 1f) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp),
                        color = categoryColor,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                }
            }
        }
    }
}
