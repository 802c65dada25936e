/*
 * Holds the Compose snapshot state for a signed-in user's cloud vault and runs all storage and
 * billing work on viewModelScope. Browsing is tracked in two ways: refresh lists the current
 * folder into items, and it also reloads the whole vault into allFiles, which feeds the quota,
 * recent-file and category views. Uploads are checked against the plan's quota, copied into the
 * cache, sent through repo with per-file progress, and then trigger a refresh. Plan reads and
 * payment writes share a mutex. Recoverable failures go through say into a one-shot message flow.
 */
package com.melmelor.cloudstorage.storageapp.ui.files

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.melmelor.cloudstorage.storageapp.data.ActivePlan
import com.melmelor.cloudstorage.storageapp.data.BillingRepository
import com.melmelor.cloudstorage.storageapp.data.CloudItem
import com.melmelor.cloudstorage.storageapp.data.FileCategory
import com.melmelor.cloudstorage.storageapp.data.Plan
import com.melmelor.cloudstorage.storageapp.data.StorageRepository
import com.melmelor.cloudstorage.storageapp.data.UpiResult
import com.melmelor.cloudstorage.storageapp.data.UploadProgress

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * State holder for the signed-in experience. Browsing state is hoisted here and
 * all storage work happens in viewModelScope against [repo].
 *
 * Recoverable errors are sent as one-shot [messages] for the UI to show instead
 * of crashing.
 */
class CloudViewModel(
    app: Application,
    uid: String,
) : AndroidViewModel(app) {

    companion object {
        private const val TAG = "CloudBox"
    }

    /**
     * Every listing, upload, delete and link request in this class goes through this repository,
     * which is scoped to the uid given at construction.
     */
    internal val repo = StorageRepository(uid)
    private val billing = BillingRepository(app)

    /**
     * Holds the current folder path, with an empty string meaning the vault root; items always
     * holds the listing of this path.
     */
    var folder by mutableStateOf(""); private set
    var items by mutableStateOf<List<CloudItem>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var query by mutableStateOf("")
    var gridView by mutableStateOf(false)

    /** True only once the full-vault listing has actually loaded. */
    var overviewLoaded by mutableStateOf(false); private set

    /** The account's current plan; starts as [Plan.Free] until loaded. */
    var activePlan by mutableStateOf(ActivePlan(Plan.Free, null)); private set
    /**
     * Held around every write to activePlan, so that a refreshPlan result can't land between a
     * payment being recorded and the plan being read back.
     */
    private val planLock = Mutex()

    /** Set when an upload was refused for lack of space on the current plan. */
    var storageFull by mutableStateOf(false)

    /** Every file in the vault, reloaded with each [refresh]. */
    var allFiles by mutableStateOf<List<CloudItem>>(emptyList()); private set

    /** Live upload progress, one entry per file in flight. */
    val uploads = mutableStateListOf<UploadProgress>()

    /** Signed preview URLs for image tiles, so we don't re-sign on every recomposition. */
    val thumbnails = mutableStateMapOf<String, String>()

    /** One-shot, human-readable error messages for the UI to surface. */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages

    /**
     * Gives each upload its own id, so its progress entry can still be found after other entries
     * are added or removed.
     */
    private var nextUploadId = 0L

    /**
     * Filters by the trimmed query with case ignored; for example, a query of " cat " matches
     * "Cats.png", and a blank query shows items unfiltered.
     */
    val visibleItems: List<CloudItem>
        get() = if (query.isBlank()) items else items.filter { it.name.contains(query.trim(), ignoreCase = true) }

    /**
     * Derived from allFiles, so it reflects the last successful overview load rather than the
     * folder being viewed.
     */
    val usedBytes: Long get() = allFiles.sumOf { it.sizeBytes }
    val quotaBytes: Long get() = activePlan.plan.quotaBytes

    /**
     * Both calls only launch coroutines, so the view model starts with empty lists and the Free
     * plan until the results arrive.
     */
    init {
        refresh()
        refreshPlan()
    }

    /** (Re)load the active plan, serialized against [recordPayment] via [planLock]. */
    fun refreshPlan() {
        viewModelScope.launch {
            planLock.withLock {
                // On failure the previous activePlan is kept and only a warning is logged.
                runCatching { billing.activePlan() }
                    .onSuccess { activePlan = it }
                    .onFailure { Log.w(TAG, "Couldn't load plan", it) }
            }
        }
    }

    /** Record a payment result and re-resolve the active plan - mutations serialized
     *  against [refreshPlan] via [planLock]. */
    suspend fun recordPayment(plan: Plan, txnRef: String, result: UpiResult, userSaysPaid: Boolean = false) {
        // Exceptions from billing are not caught here and reach the caller; withLock still
        // releases the lock when they are thrown.
        planLock.withLock {
            billing.record(plan, txnRef, result, userSaysPaid)
            activePlan = billing.activePlan()
        }
    }

    /** The most recently touched files across the whole vault. */
    val recentFiles: List<CloudItem>
        get() = allFiles.sortedByDescending { it.updatedMillis }.take(6)

    /**
     * Counts and sums only the files of one category, for example 2 images of 300 and 700 bytes
     * give CategoryStats(2, 1000).
     */
    fun stats(category: FileCategory): CategoryStats {
        val of = filesIn(category)
        return CategoryStats(of.size, of.sumOf { it.sizeBytes })
    }

    fun filesIn(category: FileCategory): List<CloudItem> =
        allFiles.filter { it.category == category }.sortedByDescending { it.updatedMillis }

    // ---- Browsing ---------------------------------------------------------

    fun refresh() {
        // The folder is captured before launching, so a listing that comes back after the user has
        // moved elsewhere can be recognised as stale.
        val at = folder
        loading = true
        viewModelScope.launch {
            try {
                val result = repo.list(at)
                // Drop results for a folder the user has since navigated away from.
                if (at == folder) items = result
            } catch (e: Exception) {
                // Keep any already-shown listing rather than blanking the screen.
                say("Couldn't load files: ${e.localizedMessage}", e)
            } finally {
                loading = false
            }
        }
        // Runs on every refresh, so any change to a file also updates the vault-wide totals.
        refreshOverview()
    }

    /// Useful-but-not-critical: if this fails the screens just show their last data,
    /// so log it quietly rather than surfacing an alarming message.
    private fun refreshOverview() {
        viewModelScope.launch {
            runCatching { repo.allFiles() }
                .onSuccess { allFiles = it; overviewLoaded = true }
                .onFailure { Log.w(TAG, "Couldn't load overview", it) }
        }
    }

    /**
     * The old listing and search are cleared at once, so the previous folder's contents never show
     * under the new path while it loads.
     */
    fun navigateTo(path: String) {
        folder = path
        query = ""
        items = emptyList()
        refresh()
    }

    /** Move up one level. Returns false when already at the vault root. */
    fun goUp(): Boolean {
        if (folder.isEmpty()) return false
        // Cuts the last path segment: "a/b/c" becomes "a/b", and "a" has no '/' and becomes ""
        // (the root).
        navigateTo(folder.substringBeforeLast('/', missingDelimiterValue = ""))
        return true
    }

    fun loadThumbnail(item: CloudItem) {
        // Only images get thumbnails, and each path is signed once; a failed signing stores
        // nothing, so a later call tries again.
        if (item.category != FileCategory.Images || thumbnails.containsKey(item.path)) return
        viewModelScope.launch {
            runCatching { repo.viewUrl(item.path) }.onSuccess { thumbnails[item.path] = it }
        }
    }

    // ---- Files ------------------------------------------------------------

    fun upload(uris: List<Uri>, target: String = folder) {
        // Refuse up front rather than uploading past the plan's quota.
        // The whole batch is checked as one, or picking ten files would sail past the
        // cap the moment the first one fits.
        val addedBytes = uris.sumOf(::sizeOf)
        // For example, with 900 bytes used, a 1000-byte quota and a batch of 60 and 90 bytes, 900
        // + 150 > 1000 refuses the whole batch. A file whose size can't be read counts as 0 bytes.
        if (usedBytes + addedBytes > quotaBytes) {
            storageFull = true
            say("Not enough space on the ${activePlan.plan.title} plan")
            return
        }

        for (uri in uris) {
            val name = displayName(uri)
            val contentType = getApplication<Application>().contentResolver.getType(uri)
            // The progress entry is added before the coroutine starts, so the file shows in
            // uploads at 0 right away.
            val id = nextUploadId++
            uploads.add(UploadProgress(id, name, 0f))
            viewModelScope.launch {
                var temp: File? = null
                try {
                    temp = copyToCache(uri)
                    // The progress callback looks up the entry by id each time, because other
                    // uploads finishing can shift its index; once the entry is removed, updates
                    // are dropped.
                    repo.upload(target, name, temp, contentType) { fraction ->
                        val i = uploads.indexOfFirst { it.id == id }
                        if (i >= 0) uploads[i] = uploads[i].copy(fraction = fraction)
                    }
                    // Drop any cached thumbnail for this path: re-uploading under an
                    // existing name must not keep showing the old image.
                    thumbnails.remove(StorageRepository.join(target, name))
                    say("Uploaded $name")
                } catch (e: Exception) {
                    say("Upload of $name failed: ${e.localizedMessage}", e)
                } finally {
                    // This runs on both success and failure: the cached copy is deleted, the
                    // progress entry goes away, and the listing is reloaded.
                    temp?.delete()
                    uploads.removeAll { it.id == id }
                    refresh()
                }
            }
        }
    }

    /** Create an empty folder in the current directory. */
    fun createFolder(name: String) {
        // The name is trimmed before checking, so "  " is rejected as empty, and a '/' is refused
        // because it would create a nested path.
        val clean = name.trim()
        if (clean.isEmpty()) {
            say("Folder name can't be empty")
            return
        }
        if ('/' in clean) {
            say("Folder name can't contain \"/\"")
            return
        }
        // Duplicates are checked only against the loaded listing of the current folder, with case
        // ignored, so "Docs" clashes with an existing "docs".
        if (items.any { it.isFolder && it.name.equals(clean, ignoreCase = true) }) {
            say("A folder named \"$clean\" already exists")
            return
        }
        viewModelScope.launch {
            try {
                repo.createFolder(folder, clean)
                refresh()
            } catch (e: Exception) {
                say("Couldn't create folder: ${e.localizedMessage}", e)
            }
        }
    }

    fun delete(item: CloudItem) {
        viewModelScope.launch {
            try {
                // Folders and files use different repository calls; the chosen one depends on
                // isFolder.
                if (item.isFolder) repo.deleteFolder(item.path) else repo.deleteFile(item.path)
                // The path may now be reused for a different file.
                thumbnails.remove(item.path)
                say("Deleted ${item.name}")
                refresh()
            } catch (e: Exception) {
                say("Couldn't delete ${item.name}: ${e.localizedMessage}", e)
            }
        }
    }

    /** Wipe the whole vault, files and folders alike. Failures are thrown to the caller. */
    suspend fun deleteAllFiles() {
        // Deleting from the root path "" removes the whole vault. If it throws, billing state and
        // thumbnails are left untouched.
        repo.deleteFolder("")
        // Clear pending billing state and cached thumbnails along with the vault.
        billing.forgetUnsaved()
        thumbnails.clear()
    }

    /**
     * Hand the file off to the system's download manager, which fetches it straight
     * to the public Downloads folder and shows a progress notification.
     */
    fun download(item: CloudItem) {
        viewModelScope.launch {
            try {
                val url = Uri.parse(repo.viewUrl(item.path))
                val request = DownloadManager.Request(url)
                    .setTitle(item.name)
                    .setMimeType(item.contentType)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        "AppSky CloudStorage/${item.name}",
                    )
                // The download runs under the system service; this view model only enqueues it and
                // reports that it has started, not that it has finished.
                val manager = getApplication<Application>()
                    .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                manager.enqueue(request)
                say("Downloading ${item.name} to Downloads/AppSky CloudStorage")
            } catch (e: Exception) {
                say("Couldn't download ${item.name}: ${e.localizedMessage}", e)
            }
        }
    }

    /** Fetch a share link (or a view link) for the item and pass it to [onReady]. */
    fun withLink(item: CloudItem, forSharing: Boolean = false, onReady: (Uri) -> Unit) {
        viewModelScope.launch {
            try {
                // A share link is requested only when forSharing is set; otherwise the same view
                // URL as for downloads and thumbnails is used.
                val url = if (forSharing) repo.shareUrl(item.path) else repo.viewUrl(item.path)
                onReady(Uri.parse(url))
            } catch (e: Exception) {
                say("Couldn't get a link for ${item.name}: ${e.localizedMessage}", e)
            }
        }
    }

    fun say(message: String, error: Throwable? = null) {
        if (error != null) Log.w(TAG, message, error)
        // tryEmit never suspends. With no collector the message is dropped, and once the four-slot
        // buffer is full for a slow collector it returns false and the message is lost.
        _messages.tryEmit(message)
    }

    /** Size of a picked file, from the content resolver's OpenableColumns. */
    private fun sizeOf(uri: Uri): Long {
        val cr = getApplication<Application>().contentResolver
        // Returns 0 when the provider gives no cursor, no row or a null SIZE, so that file adds
        // nothing to the quota check.
        return cr.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else 0L
        } ?: 0L
    }

    /**
     * Copy the picked content into a temp file in the app cache and return it.
     * Runs on the IO dispatcher so large files don't block the main thread. A failed copy
     * deletes the temp file itself, since the caller never gets it back to delete.
     */
    private suspend fun copyToCache(uri: Uri): File = withContext(Dispatchers.IO) {
        val app = getApplication<Application>()
        // Each upload gets its own uniquely named file in cacheDir, so concurrent uploads never
        // share a temp file.
        val dest = File.createTempFile("upload", null, app.cacheDir)
        try {
            // A null stream goes through error(), and that exception is caught below like any copy
            // failure, so the temp file is removed before the error reaches the caller.
            app.contentResolver.openInputStream(uri)?.use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            } ?: error("Can't read the selected file")
        } catch (e: Exception) {
            dest.delete()
            throw e
        }
        dest
    }

    private fun displayName(uri: Uri): String {
        val cr = getApplication<Application>().contentResolver
        // Reads the provider's display name and replaces '/' with '_' so it can't create
        // subfolders. If that name is blank or missing, it falls back to the URI's last segment
        // and then to a name with a timestamp, for example "file_" plus the current millis.
        val fromProvider = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        return fromProvider?.takeIf { it.isNotBlank() }?.replace('/', '_')
            ?: uri.lastPathSegment?.substringAfterLast('/')
            ?: "file_${System.currentTimeMillis()}"
    }
}
