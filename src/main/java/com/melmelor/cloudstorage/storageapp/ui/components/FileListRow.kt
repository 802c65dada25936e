package com.melmelor.cloudstorage.storageapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.melmelor.cloudstorage.storageapp.data.CloudItem
import com.melmelor.cloudstorage.storageapp.ui.files.CloudViewModel
import com.melmelor.cloudstorage.storageapp.ui.files.colorFor
import com.melmelor.cloudstorage.storageapp.ui.files.formatBytes
import com.melmelor.cloudstorage.storageapp.ui.files.formatDate
import com.melmelor.cloudstorage.storageapp.ui.files.iconFor

/**
 * One file or folder: its icon (an image's thumbnail), name, size and date, and a menu with the
 * file actions. Folders offer only Delete.
 */
@Composable
fun FileListRow(item: CloudItem, vm: CloudViewModel, actions: FileActions, onClick: () -> Unit) {
    // Only images get a thumbnail; loadThumbnail skips the rest.
    LaunchedEffect(item.path) { vm.loadThumbnail(item) }
    var menu by remember { mutableStateOf(false) }
    Surface(
        onClick = onClick,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val tint = colorFor(item)
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(iconFor(item), null, tint = tint)
                // The thumbnail covers the icon once its signed URL is loaded.
                vm.thumbnails[item.path]?.let { url ->
                    AsyncImage(url, item.name, Modifier.size(44.dp), contentScale = ContentScale.Crop)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(item.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!item.isFolder) {
                    Text(
                        "${formatBytes(item.sizeBytes)} · ${formatDate(item.updatedMillis)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
            Box {
                IconButton(onClick = { menu = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "More for ${item.name}")
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    val entries = if (item.isFolder) listOf("Delete" to actions.delete)
                    else listOf("Open" to actions.open, "Download" to actions.download, "Share" to actions.share, "Delete" to actions.delete)
                    entries.forEach { (label, action) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { menu = false; action(item) })
                    }
                }
            }
        }
    }
}
