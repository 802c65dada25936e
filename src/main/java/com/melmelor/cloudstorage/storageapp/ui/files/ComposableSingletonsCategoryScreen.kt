package com.melmelor.cloudstorage.storageapp.ui.files

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared composable lambdas without captured state, used by the category screen.
object ComposableSingletonsCategoryScreen {

    // Empty slot content.
    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * Labelled for screen readers; the auto-mirrored arrow flips in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}
