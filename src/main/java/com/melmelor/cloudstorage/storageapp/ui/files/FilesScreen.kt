/*
 * Renders the file browser for the folder held in CloudViewModel. The layout stacks a header with
 * up-navigation and a view-mode toggle, a search field, breadcrumbs, cards for active uploads, and
 * a pull-to-refresh area holding either a grid or a list of items. The screen reads its data from
 * vm (folder, query, gridView, uploads, loading, visibleItems) and writes back through vm's
 * setters and its navigateTo, goUp and refresh calls. Folder paths are slash-separated strings,
 * with the empty string meaning the root. Breadcrumbs split that string and rebuild prefixes to
 * navigate, and tapping an item either enters a folder or passes a file to onOpenFile.
 */
package com.melmelor.cloudstorage.storageapp.ui.files

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melmelor.cloudstorage.storageapp.data.CloudItem
import com.melmelor.cloudstorage.storageapp.ui.components.FileActions
import com.melmelor.cloudstorage.storageapp.ui.components.FileListRow
import com.melmelor.cloudstorage.storageapp.ui.components.UploadCard

/**
 * Only the bottom edge of contentPadding is used, added to the item padding at the end of the
 * scroll area; its top and side values are ignored.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilesScreen(
    vm: CloudViewModel,
    actions: FileActions,
    contentPadding: PaddingValues,
    onOpenFile: (CloudItem) -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row: back arrow (when inside a folder) + title + view-mode toggle.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The root is the empty string, so the back button appears only inside a folder.
            if (vm.folder.isNotEmpty()) {
                IconButton(onClick = { vm.goUp() }) {
                    Surface(
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surfaceContainer
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Up one level"
                        )
                    }
                }
            } else {
                // Takes the place of the back button at the root so the title does not sit flush
                // against the edge.
                Spacer(Modifier.size(12.dp))
            }
            // Shows only the last path segment, so folder "docs/work/photos" is titled "photos".
            Text(
                if (vm.folder.isEmpty()) "My Files" else vm.folder.substringAfterLast('/'),
                style = MaterialTheme.typography.headlineSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // Flips vm.gridView; the icon and its description name the layout a tap would switch
            // to, not the current one.
            FilledTonalIconButton(onClick = { vm.gridView = !vm.gridView }) {
                Icon(
                    if (vm.gridView) Icons.AutoMirrored.Filled.ViewList else Icons.Filled.GridView,
                    contentDescription = if (vm.gridView) "Show as list" else "Show as grid"
                )
            }
        }

        // Search bar
        TextField(
            value = vm.query,
            onValueChange = { vm.query = it },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            shape = CircleShape,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            placeholder = { Text("Search files") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = {
                if (vm.query.isNotEmpty()) {
                    // Setting the query to "" also removes this button, since the trailing icon is
                    // drawn only while the query is non-empty.
                    IconButton(onClick = { vm.query = "" }) {
                        Icon(Icons.Default.Close, contentDescription = "Clear search")
                    }
                }
            },
        )

        // Passes vm.navigateTo, so a crumb tap navigates the same way as opening a folder item.
        Breadcrumbs(vm.folder, vm::navigateTo)

        // Active uploads
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One card per entry in vm.uploads; it sits outside the refresh box, so it stays in
            // place while the items scroll.
            vm.uploads.forEach { UploadCard(it) }
        }

        // The indicator is bound to vm.loading, so it shows during any load, not only one started
        // by a pull.
        PullToRefreshBox(
            isRefreshing = vm.loading,
            onRefresh = { vm.refresh() },
            modifier = Modifier.fillMaxSize()
        ) {
            val shown = vm.visibleItems
            // Bottom padding is the host's bottom inset plus 96dp; for example, 80dp from
            // contentPadding gives 176dp below the last item.
            val fab = PaddingValues(
                start = 20.dp, top = 8.dp, end = 20.dp,
                bottom = contentPadding.calculateBottomPadding() + 96.dp
            )
            // Shared by both layouts: folders navigate inside this screen, while every other item
            // goes to the caller.
            val open: (CloudItem) -> Unit = { item ->
                if (item.isFolder) vm.navigateTo(item.path) else onOpenFile(item)
            }
            // The empty state waits until loading ends, so a folder being refreshed shows the
            // indicator over empty content instead of the empty message. isNotBlank means a query
            // of only spaces still shows the empty-folder text rather than the no-match text.
            if (shown.isEmpty() && !vm.loading) {
                EmptyFolder(searching = vm.query.isNotBlank(), padding = fab)
            } else if (vm.gridView) {
                // Adaptive picks as many columns of at least 150dp as fit. With 320dp of usable
                // width and 12dp spacing, (320 + 12) / (150 + 12) rounds down to 2 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 150.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = fab,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Items are keyed by path, so paths must be unique within shown; lazy layouts
                    // reject duplicate keys.
                    items(shown, key = { it.path }) { item ->
                        FileListRow(item, vm, actions, onClick = { open(item) })
                    }
                    // A zero-height item spanning the full row forms its own last row, so spacedBy
                    // adds one more 12dp gap after the final items.
                    item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(0.dp)) }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = fab,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Uses the index-based items overload; the key and the item are both read from
                    // shown at the same index, so they always match.
                    items(shown.size, key = { shown[it].path }) { index ->
                        val item = shown[index]
                        FileListRow(item, vm, actions, onClick = { open(item) })
                    }
                }
            }
        }
    }
}

@Composable
private fun Breadcrumbs(folder: String, onNavigate: (String) -> Unit) {
    // The root yields no segments; "a/b/c" yields [a, b, c], one crumb each after Home.
    val parts = if (folder.isEmpty()) emptyList() else folder.split('/')
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Home is highlighted only at the root, and tapping it navigates to the empty path.
        Crumb("Home", selected = parts.isEmpty(), showHomeIcon = true, onClick = { onNavigate("") })
        parts.forEachIndexed { i, name ->
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Crumb i navigates to the first i + 1 segments; for "a/b/c", i = 1 goes to "a/b".
            // Only the last segment, the current folder, is highlighted.
            Crumb(name, selected = i == parts.lastIndex, onClick = { onNavigate(parts.take(i + 1).joinToString("/")) })
        }
    }
}

@Composable
private fun Crumb(label: String, selected: Boolean, showHomeIcon: Boolean = false, onClick: () -> Unit) {
    // The selected crumb gets a filled primaryContainer background, while the others stay
    // transparent and use the muted onSurfaceVariant text color.
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
        contentColor = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
        else MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the Home crumb passes true, so no other crumb draws an icon.
            if (showHomeIcon) {
                Icon(Icons.Filled.Home, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.size(4.dp))
            }
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
private fun EmptyFolder(searching: Boolean, padding: PaddingValues) {
    // The message sits inside a LazyColumn, the same kind of scrollable child as the list view, so
    // the enclosing PullToRefreshBox still receives the scroll it reacts to.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = padding,
    ) {
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 72.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    // A search icon shows when a query is active, and an open folder icon
                    // otherwise.
                    Icon(
                        if (searching) Icons.Filled.Search else Icons.Filled.FolderOpen,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(24.dp)
                            .size(48.dp), tint = MaterialTheme.colorScheme.primary
                    )
                }
                Spacer(Modifier.height(16.dp))
                // The title and the hint below it both switch on searching, telling a search with
                // no matches apart from a folder that has no contents.
                Text(
                    if (searching) "No matching files" else "This folder is empty",
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    if (searching) "Try a different name."
                    else "Tap + to upload files or create a folder.",
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
