/*
 * Holds two composable lambdas for the legal screen as properties of an object, so callers pass
 * these stored values rather than writing new lambdas at each use. backIcon draws a back arrow.
 * lastUpdatedLine draws a small "last updated" line that reads the LEGAL_UPDATED constant from
 * LegalText.kt.
 */
package com.melmelor.cloudstorage.storageapp.ui.legal

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas used by the legal screen, created once so each keeps a single instance.
 */
internal object ComposableSingletons {
    internal val backIcon =
        @Composable {
            // The AutoMirrored arrow flips in right-to-left layouts, and the "Back" description is
            // the label accessibility services read.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
            )
        }

    /**
     * The type is spelled out with a LazyItemScope receiver so the value can be handed straight to
     * a lazy list item call, even though the body never uses the receiver.
     */
    internal val lastUpdatedLine: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The 8.dp bottom padding spaces this line from the item that follows.
            Text(
                text = "Last updated: $LEGAL_UPDATED",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }

}
