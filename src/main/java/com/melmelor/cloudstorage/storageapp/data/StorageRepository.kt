package com.melmelor.cloudstorage.storageapp.data

import io.github.jan.supabase.storage.BucketApi
import io.github.jan.supabase.storage.FileObject
import io.github.jan.supabase.storage.UploadStatus
import io.github.jan.supabase.storage.storage
import io.github.jan.supabase.storage.uploadAsFlow
import io.ktor.http.ContentType
import java.io.File
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Supabase Storage data source for one user's files.
 *
 * Every call waits for [Supabase.ready] and then uses the `files` bucket. A folder
 * is an entry without an id in a listing; folders created by this app carry a
 * hidden `.keep` marker file so they exist while empty. Folders created via the
 * Supabase dashboard instead carry the marker `.emptyFolderPlaceholder` — see
 * [isMarker] — so both are hidden but recognised.
 */
class StorageRepository(private val uid: String) {

    private suspend fun bucket(): BucketApi {
        Supabase.ready()
        return Supabase.client.storage.from("files")
    }

    /** Object path for a file relative to this user's folder (empty → folder itself). */
    private fun key(path: String): String = if (path.isEmpty()) uid else "$uid/$path"

    /** Lists the immediate children of [folder] (relative to the user root):
     *  folders first (by name), then files (by name each). */
    suspend fun list(folder: String): List<CloudItem> {
        val bucket = bucket()
        // Only the first 1000 entries of the folder are returned.
        val objects = bucket.list(key(folder)) { limit = 1000 }
        val folders = objects
            .filter { it.id == null }
            .map { CloudItem(it.name, join(folder, it.name), isFolder = true) }
        val files = objects
            .filter { it.id != null && !isMarker(it.name) }
            .map { it.toItem(folder) }
        // Sorting is case-insensitive, so "apple", "Banana" and "cherry" stay in that order.
        return folders.sortedBy { it.name.lowercase() } + files.sortedBy { it.name.lowercase() }
    }

    /** Uploads a file from disk to Supabase Storage, reporting progress. */
    suspend fun upload(
        folder: String,
        fileName: String,
        file: File,
        contentType: String?,
        onProgress: (Float) -> Unit,
    ) {
        val bucket = bucket()
        val flow = bucket.uploadAsFlow(key(join(folder, fileName)), file) {
            upsert = true
            // A null content type is uploaded as application/octet-stream.
            this.contentType = contentType?.let { ContentType.parse(it) } ?: ContentType.Application.OctetStream
        }
        flow.collect { status ->
            if (status is UploadStatus.Progress && status.contentLength > 0) {
                // The contentLength > 0 check avoids dividing by zero. For example, 512 of 2048
                // bytes reports 0.25.
                onProgress(status.totalBytesSend.toFloat() / status.contentLength.toFloat())
            }
        }
    }

    /** Creates an (empty) folder by storing a hidden marker object at
     *  `<parent>/<name>/.keep` so the folder exists while it has no other content. */
    suspend fun createFolder(parent: String, name: String) {
        val bucket = bucket()
        // With upsert, creating an existing folder again overwrites its one-byte marker instead of
        // failing.
        bucket.upload(key(join(join(parent, name), FOLDER_MARKER)), byteArrayOf(0x0A)) {
            upsert = true
            contentType = ContentType.Text.Plain
        }
    }

    /** A view-only signed URL (1 hour). */
    suspend fun viewUrl(path: String): String {
        val bucket = bucket()
        return bucket.createSignedUrl(key(path), 1.hours)
    }

    /** A shareable signed URL (7 days). */
    suspend fun shareUrl(path: String): String {
        val bucket = bucket()
        return bucket.createSignedUrl(key(path), 7.days)
    }

    /** Deletes a file. */
    suspend fun deleteFile(path: String) {
        val bucket = bucket()
        bucket.delete(key(path))
    }

    /** Deletes a folder (and everything under it) by enumerating every object
     *  underneath it and removing them in batches of 500. */
    suspend fun deleteFolder(path: String) {
        // allKeys keeps the .keep and dashboard markers, so they are deleted too and the folder no
        // longer shows up. An empty result makes no delete call. For example, 1,200 keys become
        // three calls of 500, 500 and 200.
        allKeys(path).chunked(500).forEach { batch -> bucket().delete(batch) }
    }

    /** All object keys under [folder], recursively. Sub-folder listings run in
     *  parallel. */
    internal suspend fun allKeys(folder: String): List<String> = coroutineScope {
        val bucket = bucket()
        val objects = bucket.list(key(folder)) { limit = 1000 }
        // Markers are deliberately not filtered here, unlike in allFiles, so that deleteFolder
        // removes them as well.
        val files = objects.filter { it.id != null }.map { key(join(folder, it.name)) }
        val subfolders = objects.filter { it.id == null }
            .map { it.name }
            .map { async { allKeys(join(folder, it)) } }
        files + subfolders.awaitAll().flatten()
    }

    /** All files (recursive) under [folder] as [CloudItem]s. */
    suspend fun allFiles(folder: String = ""): List<CloudItem> = coroutineScope {
        val bucket = bucket()
        val objects = bucket.list(key(folder)) { limit = 1000 }
        val files = objects.filter { it.id != null && !isMarker(it.name) }.map { it.toItem(folder) }
        val subfolders = objects.filter { it.id == null }
            .map { it.name }
            .map { async { allFiles(join(folder, it)) } }
        files + subfolders.awaitAll().flatten()
    }

    /**
     * A missing metadata map gives size 0 and a null mimeType. updatedAt falls back to createdAt
     * and then to 0.
     */
    private fun FileObject.toItem(folder: String): CloudItem {
        val meta = metadata
        return CloudItem(
            name = name,
            path = join(folder, name),
            isFolder = false,
            sizeBytes = meta?.get("size")?.jsonPrimitive?.longOrNull ?: 0L,
            updatedMillis = updatedAt?.toEpochMilliseconds() ?: createdAt?.toEpochMilliseconds() ?: 0L,
            contentType = meta?.get("mimetype")?.jsonPrimitive?.content,
        )
    }

    companion object {
        /** Hidden marker that keeps a dashboard-created folder alive. */
        private const val DASHBOARD_MARKER = ".emptyFolderPlaceholder"

        /** Hidden marker that keeps a folder created by this app alive. */
        const val FOLDER_MARKER = ".keep"

        fun isMarker(name: String): Boolean =
            name == FOLDER_MARKER || name == DASHBOARD_MARKER

        /**
         * join("", "a") gives "a" and join("a", "b") gives "a/b", so root paths get no leading
         * slash.
         */
        fun join(parent: String, name: String): String =
            if (parent.isEmpty()) name else "$parent/$name"
    }
}
