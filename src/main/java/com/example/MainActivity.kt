/*
 * Sets up the activity window: edge-to-edge drawing, then ThemeManager.load on this activity, then
 * the Compose App() content.
 */
package com.example

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import com.example.ui.theme.ThemeManager

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so App() first composes after this load call returns.
        ThemeManager.load(this)
        setContent { App() }
    }
}
