/*
 * Holds stateless composable lambdas for the files screen as vals in a singleton object. Each
 * lambda is built once and the same instance is reused, rather than a new lambda being created at
 * each call site. The grid spacer is an item-scope extension, so it can only be used inside a lazy
 * grid's item content.
 */
package com.melmelor.cloudstorage.storageapp.ui.files

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas without captured state, used by the files screen.
object ComposableSingletonsFilesScreen {

    /**
     * The content description is what screen readers announce, so the arrow is read as going up a
     * folder rather than as plain "Back".
     */
    internal val upOneFolderIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Up one folder")
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Search in this folder")
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    /**
     * Unlike searchIcon, this icon has a description, so screen readers announce it.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "Clear search")
    }

    // 1 dp spacer item in the grid.
    internal val gridSpacerItem: @Composable LazyGridItemScope.() -> Unit = {
        Spacer(Modifier.height(1.dp))
    }
}
