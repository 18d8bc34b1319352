/*
 * Defines a fixed catalogue of categories: an expense list, an income list and one separate
 * transfer entry, each item carrying English and Myanmar names, a type, an ARGB colour and an icon
 * key. Callers resolve a stored id string back to its item through getCategory, which checks
 * transfer first, then both lists, then one legacy alias.
 */
package com.example.data.model

object CategoriesData {
    /**
     * Ids must stay unique across both lists and differ from "transfer", because getCategory
     * returns the first match in expense-then-income order; colours and icon keys may repeat, as
     * clothing and shopping share an icon.
     */
    val expenseCategories = listOf(
        CategoryItem("food", "Food & Drinks", "အစားအသောက်", TransactionType.EXPENSE, 0xFFFF7043, "restaurant"),
        CategoryItem("transport", "Transportation", "သွားလာရေး / ကားခ", TransactionType.EXPENSE, 0xFF42A5F5, "directions_car"),
        CategoryItem("shopping", "Shopping", "ဈေးဝယ်စရိတ်", TransactionType.EXPENSE, 0xFFAB47BC, "shopping_bag"),
        CategoryItem("bills", "Bills & Utilities", "မီတာခ / အိမ်သုံးစရိတ်", TransactionType.EXPENSE, 0xFFFFA726, "receipt_long"),
        CategoryItem("entertainment", "Entertainment", "ဖျော်ဖြေရေး", TransactionType.EXPENSE, 0xFF26A69A, "sports_esports"),
        CategoryItem("health", "Health & Medical", "ကျန်းမာရေး / ဆေးဝါး", TransactionType.EXPENSE, 0xFFEF5350, "medical_services"),
        CategoryItem("education", "Education", "ပညာရေးစရိတ်", TransactionType.EXPENSE, 0xFF5C6BC0, "school"),
        CategoryItem("housing", "Rent & Housing", "အိမ်လခ / အိမ်စရိတ်", TransactionType.EXPENSE, 0xFF8D6E63, "home"),
        CategoryItem("donation", "Charity & Donation", "လှူဒါန်းငွေ", TransactionType.EXPENSE, 0xFFEC407A, "volunteer_activism"),
        CategoryItem("clothing", "Clothing", "အဝတ်အထည်", TransactionType.EXPENSE, 0xFF7E57C2, "shopping_bag"),
        CategoryItem("business_advance", "Business Advance", "လုပ်ငန်းသုံးစိုက်ငွေ", TransactionType.EXPENSE, 0xFF00897B, "store"),
        CategoryItem("other_expense", "Other Expense", "အထွေထွေ အသုံးစရိတ်", TransactionType.EXPENSE, 0xFF78909C, "more_horiz")
    )

    /**
     * Searched only after every expense item, so an income id repeated in the expense list would
     * never be reached.
     */
    val incomeCategories = listOf(
        CategoryItem("salary", "Salary / Wage", "လစာ / ဝင်ငွေ", TransactionType.INCOME, 0xFF4CAF50, "payments"),
        CategoryItem("business", "Business & Sales", "စီးပွားရေး / အရောင်း", TransactionType.INCOME, 0xFF00897B, "store"),
        CategoryItem("freelance", "Freelance / Side Job", "အလွတ်တန်း အပိုဝင်ငွေ", TransactionType.INCOME, 0xFF29B6F6, "laptop_mac"),
        CategoryItem("investment", "Investment / Profit", "ရင်းနှီးမြှုပ်နှံမှု အမြတ်", TransactionType.INCOME, 0xFFFFA000, "trending_up"),
        CategoryItem("gift", "Gift & Bonus", "လက်ဆောင် / ဘောနပ်စ်", TransactionType.INCOME, 0xFFAB47BC, "card_giftcard"),
        CategoryItem("opening_balance", "Opening Balance", "အဖွင့် လက်ကျန်ငွေ", TransactionType.INCOME, 0xFF00ACC1, "account_balance_wallet"),
        CategoryItem("other_income", "Other Income", "အခြား ဝင်ငွေ", TransactionType.INCOME, 0xFF5E35B1, "account_balance_wallet")
    )

    /**
     * Kept out of both lists, so code iterating expense or income categories never offers it; only
     * the explicit id check in getCategory returns it.
     */
    val transferCategory = CategoryItem("transfer", "Wallet Transfer / Exchange", "ပိုက်ဆံအိတ် ငွေလွှဲ / လဲလှယ်ခြင်း", TransactionType.TRANSFER, 0xFF1E88E5, "swap_horiz")

    fun getCategory(id: String): CategoryItem? {
        if (id == "transfer") return transferCategory
        // Builds the combined list on each call and scans it linearly; if nothing matches,
        // "family" maps to clothing and any other unknown id gives null. Example: "salary" gives
        // Salary / Wage, "family" gives Clothing, "gym" gives null.
        return (expenseCategories + incomeCategories).find { it.id == id }
            ?: if (id == "family") expenseCategories.find { it.id == "clothing" } else null
    }
}
