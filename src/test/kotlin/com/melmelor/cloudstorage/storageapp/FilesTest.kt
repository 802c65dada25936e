/*
 * Drives the file screens end to end through the app's UI. Each test seeds objects for the
 * signed-in user in the signIn block, then acts on visible labels and icon descriptions. It checks
 * the results on screen, and also in server.objects, server.signedUrls or the intents the activity
 * started. The waitFor and waitGone calls let the asynchronous listing and network work catch up
 * before each assertion.
 */
package com.melmelor.cloudstorage.storageapp

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FilesTest : AppTest() {
    /**
     * Gives the top edge of the node with this exact text, in root coordinates, so the tops of
     * several labels show their vertical order. fetchSemanticsNode fails the test if no node or
     * more than one node matches.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun browseFoldersSearchAndToggleTheLayout() {
        signIn {
            file("banana.txt")
            file("Apple.txt")
            // A root-level .keep is a folder marker, not a user file, so the listing must not show
            // it.
            file(".keep")
            // A folder that holds only its marker, which later shows the empty-folder message.
            file("cherry/.keep")
            // A second marker name, which must also stay hidden inside Docs.
            file("Docs/.emptyFolderPlaceholder")
            file("Docs/inner/x.txt")
        }
        click("Files")
        waitFor("banana.txt")
        // Folders must come above files, and names are ordered without regard to case. In plain
        // code-point order, uppercase 'D' comes before 'c', so Docs would sit above cherry.
        assertTrue(listOf("cherry", "Docs", "Apple.txt", "banana.txt").map(::top).zipWithNext().all { (a, b) -> a < b })
        assertFalse(shows(".keep"))
        // This object is added after the listing has loaded, so it can only appear once the
        // swipe-down on the scrollable list reloads it.
        server.file("aardvark.txt")
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        waitFor("aardvark.txt")
        click("Docs")
        click("inner")
        waitFor("x.txt")
        // While inside Docs/inner, a node labelled Docs is still on screen. Clicking it returns to
        // Docs, where x.txt is no longer listed.
        click("Docs")
        waitGone("x.txt")
        assertFalse(shows(".emptyFolderPlaceholder"))
        clickIcon("Up one level")
        click("cherry")
        // cherry holds nothing but its hidden .keep, so it counts as empty.
        waitFor("This folder is empty")
        clickIcon("Up one level")
        waitFor("aardvark.txt")
        // The uppercase query still matches Apple.txt, so search ignores case. It filters out
        // aardvark.txt, which has no "app" in its name.
        type("Search files", "APP")
        waitGone("aardvark.txt")
        assertTrue(shows("Apple.txt"))
        clickIcon("Show as grid")
        waitFor("Apple.txt")
        clickIcon("Show as list")
    }

    @Test
    fun uploadPickedFilesIntoTheCurrentFolder() {
        signIn { file("docs/.keep") }
        val a = PickedFiles.add("a.txt", "hello", "text/plain")
        val b = PickedFiles.add("b.csv", "1,2", "text/csv")
        click("Files")
        click("docs")
        clickIcon("Add")
        // The button label contains a line break, so the text to match has one too.
        click("Upload\nfiles")
        pick(a, b)
        waitFor("Uploaded a.txt")
        waitFor("b.csv")
        // Object keys are the user id followed by the folder path, so the file landed in the
        // folder that was open, not at the root.
        assertEquals("hello", server.objects.getValue("$uid/docs/a.txt").bytes.decodeToString())
        assertEquals("text/csv", server.objects.getValue("$uid/docs/b.csv").contentType)
    }

    @Test
    fun uploadPastTheQuotaIsRefused() {
        signIn()
        // The declared size is 501 × 1024 × 1024 = 525,336,576 bytes, 1 MB over the Free plan's
        // 500 MB, although the content is a single byte. So the declared size is what gets
        // checked.
        val big = PickedFiles.add("big.mp4", "x", "video/mp4", size = 501L * 1024 * 1024)
        clickIcon("Add")
        click("Photos &\nvideos")
        pick(big)
        waitFor("Storage exceeded")
        // The refusal happens before anything reaches the server.
        assertTrue(server.objects.isEmpty())
    }

    @Test
    fun newFolderRefusesBadNamesAndCreatesTheMarker() {
        signIn { file("Photos/.keep") }
        click("Files")
        waitFor("Photos")
        // Three names are tried in turn. "a/b" contains a slash. "photos" matches the existing
        // Photos folder in every letter but case, so the duplicate check ignores case. "Work" is
        // valid.
        for (name in listOf("a/b", "photos", "Work")) {
            clickIcon("Add")
            click("New\nfolder")
            // Create stays disabled until a name has been typed.
            compose.onNodeWithText("Create").assertIsNotEnabled()
            type("Folder name", name)
            click("Create")
        }
        waitFor("Folder name can't contain \"/\"")
        waitFor("A folder named \"photos\" already exists", substring = true)
        waitFor("Work")
        // A new folder exists on the server only as its .keep marker object.
        assertTrue("$uid/Work/.keep" in server.objects)
    }

    @Test
    fun openDownloadAndShareUseSignedLinks() {
        signIn { file("r.pdf", "PDF!", "application/pdf") }
        click("Files")
        click("r.pdf")
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The view intent's data is a link the test can fetch, and it returns the file's bytes.
        assertEquals("PDF!", get(view.dataString!!).decodeToString())

        menu("r.pdf", "Download")
        waitFor("Downloading r.pdf to Downloads/AppSky CloudStorage")
        val manager = activity { it.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager }
        // Robolectric's download manager gives null for ids it never assigned, so the first
        // non-null id among 0 to 9 is the enqueued request. firstNotNullOf fails if no request was
        // enqueued.
        val request = shadowOf((0L..9L).firstNotNullOf { shadowOf(manager).getRequest(it) })
        assertEquals("r.pdf", request.title)
        assertTrue(request.destination.path!!.endsWith("Download/AppSky CloudStorage/r.pdf"))
        assertEquals("PDF!", get(request.uri.toString()).decodeToString())

        menu("r.pdf", "Share")
        val chooser = started()
        // Intent.createChooser puts the share intent inside the chooser as EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        assertEquals("r.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT))
        val link = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals("PDF!", get(link).decodeToString())
        // server.signedUrls maps a link's token to its object path and expiry. The shared link
        // must stay valid for more than six days.
        assertTrue(server.signedUrls.getValue(link.substringAfter("token=")).second > Instant.now().plus(6, DAYS))
    }

    @Test
    fun openRetriesWithoutTheTypeWhenNoViewerTakesIt() {
        signIn { file("x.odd", "?", "application/x-odd") }
        // The phone's only viewer takes web links of any type, and an unresolved start now throws.
        val viewer = ComponentName("viewer.app", "viewer.app.View")
        activity {
            // With checking on, starting an intent that no activity resolves throws
            // ActivityNotFoundException.
            shadowOf(it.application).checkActivities(true)
            shadowOf(it.packageManager).addActivityIfNotPresent(viewer)
            shadowOf(it.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                // The filter has a scheme and no MIME type, so it cannot match a view intent that
                // carries application/x-odd. Only the retry without a type resolves.
                addDataScheme("http")
            })
        }
        click("Files")
        click("x.odd")
        val view = started()
        // A null type shows the app started the second, untyped intent.
        assertEquals(null, view.type)
        assertEquals("?", get(view.dataString!!).decodeToString())
    }

    @Test
    fun deleteAFileAndAWholeFolderAfterConfirming() {
        signIn {
            file("old.txt")
            file("keep.txt")
            file("trip/.keep")
            // 1,200 keys in nested folders: three delete calls of 500, 500 and 200.
            repeat(600) { file("trip/day1/$it.jpg") }
            repeat(599) { file("trip/day2/night/$it.jpg") }
        }
        click("Files")
        menu("old.txt", "Delete")
        waitFor("Delete old.txt?")
        click("Delete")
        waitFor("Deleted old.txt")
        assertFalse("$uid/old.txt" in server.objects)
        menu("trip", "Delete")
        // Deleting a folder shows a different confirmation text from deleting a file.
        waitFor("This folder and everything inside it will be permanently deleted.")
        click("Delete")
        waitFor("Deleted trip")
        // Every key under trip/ is gone, including its marker and both nested levels, and only
        // keep.txt is left.
        assertEquals(setOf("$uid/keep.txt"), server.objects.keys)
    }
}
