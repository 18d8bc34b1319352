/*
 * Supplies two reusable composable lambdas: a decorative brand image with a null content
 * description and 3dp padding, and an 88dp spacer that runs as a lazy list item.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.R

/**
 * The properties are created once with the object, so every caller shares the same lambda
 * instances instead of new ones on each composition.
 */
object ComposableSingletons {

    // Brand icon with a small padding around it
    internal val brandIcon: @Composable () -> Unit = {
        Image(painterResource(R.drawable.money_brand_icon), null, modifier = Modifier.padding(3.dp))
    }

    // Fixed-height spacer item for a lazy list
    internal val listBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(88.dp))
    }
}
