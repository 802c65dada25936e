/*
 * Sorts a CloudItem into one of five groups, checking its MIME type first and using the file-name
 * extension only to spot documents; each constant carries its display label.
 */
package com.melmelor.cloudstorage.storageapp.data

enum class FileCategory(val label: String) {
    Images("Images"),
    Videos("Videos"),
    Documents("Documents"),
    Audio("Audio"),
    Other("Other");

    companion object {
        private val docExtensions = setOf(
            "pdf", "doc", "docx", "txt", "md", "rtf", "odt",
            "xls", "xlsx", "csv", "ppt", "pptx",
        )

        fun of(item: CloudItem): FileCategory {
            val type = item.contentType.orEmpty()
            // A name with no dot gives an empty extension, which matches nothing in the set.
            val ext = item.name.substringAfterLast('.', "").lowercase()
            return when {
                type.startsWith("image/") -> Images
                type.startsWith("video/") -> Videos
                type.startsWith("audio/") -> Audio
                type.startsWith("text/") ||
                    type == "application/pdf" ||
                    ext in docExtensions -> Documents
                else -> Other
            }
        }
    }
}
