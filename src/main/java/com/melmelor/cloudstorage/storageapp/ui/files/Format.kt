/*
 * Turns raw values into display values: byte counts become size strings, epoch millis become
 * locale dates, and categories or items become colors and icons. colorFor and iconFor first check
 * whether the item is a folder, then fall back to the FileCategory extension functions. iconFor
 * also picks a PDF or archive icon before using the category. Every function is pure and reads
 * only constants.
 */
package com.melmelor.cloudstorage.storageapp.ui.files

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.melmelor.cloudstorage.storageapp.data.CloudItem
import com.melmelor.cloudstorage.storageapp.data.FileCategory
import java.text.DateFormat
import java.util.Date
import java.util.Locale

// ---------------------------------------------------------------------------
// Formatting helpers (presentation-only)
// ---------------------------------------------------------------------------

/** Human-readable byte size, e.g. "1.4 MB". */
fun formatBytes(bytes: Long): String {
    // Sizes below 1024 keep whole bytes with no unit scaling, e.g. 512 gives "512 B"; negative
    // values also end here.
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    // Divides by 1024 until the value is below 1024 or the unit is TB, so very large sizes stay in
    // TB, e.g. 2048 TB.
    while (value >= 1024.0 && unit < units.lastIndex) {
        value /= 1024.0
        unit++
    }
    // Values below 10 keep one decimal, larger ones none, e.g. 1,468,006 bytes gives 1433.6 KB,
    // then 1.4 MB, shown as "1.4 MB", while 20,000 bytes gives "20 KB".
    val format = if (value < 10) "%.1f %s" else "%.0f %s"
    // The default locale picks the decimal separator, so German locales show "1,4 MB".
    return String.format(Locale.getDefault(), format, value, units[unit])
}

/**
 * Shows only the date, in medium style, using the default locale and time zone.
 */
fun formatDate(millis: Long): String =
    DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(millis))

val folderColor = Color(0xFF6366F1) // indigo for folders

/**
 * The when has no else branch, so every FileCategory value must be mapped here, and in icon(), for
 * the code to compile.
 */
fun FileCategory.color(): Color = when (this) {
    FileCategory.Images -> Color(0xFFEC4899)  // pink
    FileCategory.Videos -> Color(0xFF8B5CF6)  // violet
    FileCategory.Documents -> Color(0xFF3B82F6) // blue
    FileCategory.Audio -> Color(0xFF10B981)   // green
    FileCategory.Other -> Color(0xFFF59E0B)   // amber
}

fun FileCategory.icon(): ImageVector = when (this) {
    FileCategory.Images -> Icons.Filled.Image
    FileCategory.Videos -> Icons.Filled.VideoFile
    FileCategory.Documents -> Icons.Filled.Description
    FileCategory.Audio -> Icons.Filled.AudioFile
    FileCategory.Other -> Icons.AutoMirrored.Filled.InsertDriveFile
}

/** Color / icon for an item — special-cases folders, PDFs and archives on top of the MIME category. */
fun colorFor(item: CloudItem): Color =
    if (item.isFolder) folderColor else item.category.color()

fun iconFor(item: CloudItem): ImageVector {
    if (item.isFolder) return Icons.Filled.Folder
    // The default of "" means a name with no dot matches no extension rule; lowercase makes
    // "Report.PDF" match "pdf".
    val ext = item.name.substringAfterLast('.', "").lowercase()
    return when {
        // A PDF content type alone is enough, even when the name has no extension.
        item.contentType == "application/pdf" || ext == "pdf" -> Icons.Filled.PictureAsPdf
        // Only the last extension is checked, so "backup.tar.gz" matches through "gz".
        ext in setOf("zip", "rar", "7z", "tar", "gz") -> Icons.Filled.Archive
        else -> item.category.icon()
    }
}
