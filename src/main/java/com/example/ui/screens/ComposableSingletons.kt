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
 * Neither lambda captures state, so each is built once when this object initializes and every
 * caller shares the same instance instead of creating a new lambda.
 */
object ComposableSingletons {

    // Brand icon with a small padding around it
    internal val lambda474124154: @Composable () -> Unit = {
        val it: Modifier = Modifier.padding(3.dp)
        Image(painterResource(R.drawable.money_brand_icon), null, modifier = it)
    }

    // Fixed-height spacer item for a lazy list
    internal val lambda1648626272: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(88.dp))
    }
}
