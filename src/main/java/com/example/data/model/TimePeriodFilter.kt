/*
 * Lists the time period filter choices, each with En and Mm labels.
 */
package com.example.data.model

enum class TimePeriodFilter(
    val labelEn: String,
    val labelMm: String
) {
    ALL("All", "အားလုံး"),
    TODAY("Today", "ဒီနေ့"),
    THIS_WEEK("Week", "ဒီအပတ်"),
    THIS_MONTH("Month", "ဒီလ");
}
