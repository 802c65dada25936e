/*
 * Lists the three tabs, each with its display label, a filled icon for when it is selected and an
 * outlined icon for when it is not.
 */
package com.melmelor.cloudstorage.storageapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class Tab(
    val label: String,
    val selected: ImageVector,
    val unselected: ImageVector,
) {
    /**
     * Declaration order sets each tab's ordinal and the order of the enum's entries.
     */
    Home("Home", Icons.Filled.Home, Icons.Outlined.Home),
    Files("Files", Icons.Filled.Folder, Icons.Outlined.Folder),
    Settings("Settings", Icons.Filled.Settings, Icons.Outlined.Settings),
}
