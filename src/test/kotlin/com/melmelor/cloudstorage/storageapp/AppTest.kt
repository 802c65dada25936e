package com.melmelor.cloudstorage.storageapp

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.phone.GoogleAccount
import stubs.phone.Phone
import stubs.server.SupabaseServer

/** Runs the app from MainActivity on the phone, against the stand-in server. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>

    val server get() = Phone.server!!

    /** The stand-in Google account's user id on the server. */
    val uid get() = server.idOf(GoogleAccount.SUBJECT)

    fun launch() {
        scenario = Phone.launch()
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
    }

    /** Launches the app, lets [seed] fill the server, then signs in with Google. */
    fun signIn(seed: SupabaseServer.() -> Unit = {}) {
        launch()
        server.seed()
        click("Continue with Google")
        waitFor("Welcome back")
    }

    fun SupabaseServer.file(path: String, content: String = path, type: String = "text/plain") =
        put("$uid/$path", content.toByteArray(), type)

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(30_000) { shows(text, substring) }

    fun waitGone(text: String) = compose.waitUntil(30_000) { !shows(text) }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onNodeWithText(text, substring).performClick()
    }

    /** Scrolls the screen's list until the item shows whole. */
    fun scrollTo(text: String, substring: Boolean = false) =
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring)) }

    fun clickIcon(description: String) = compose.onNodeWithContentDescription(description).performClick()

    fun type(field: String, text: String) = compose.onNode(hasSetTextAction() and hasText(field)).performTextReplacement(text)

    fun menu(item: String, action: String) {
        compose.onNode(hasScrollToKeyAction()).performScrollToKey(item)
        clickIcon("More for $item")
        click(action)
    }

    fun <T> activity(block: (MainActivity) -> T): T {
        val result = mutableListOf<T>()
        scenario.onActivity { result += block(it) }
        return result.single()
    }

    /** The next activity the app started (a viewer, the share sheet), once it has. */
    fun started(): Intent {
        compose.waitUntil(30_000) { activity { shadowOf(it).peekNextStartedActivity() } != null }
        return activity { shadowOf(it).nextStartedActivity }
    }

    /** The system picker answers with these files. */
    fun pick(vararg uris: Uri) = activity {
        val request = shadowOf(it).nextStartedActivityForResult
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { uri -> addItem(ClipData.Item(uri)) } }
        shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    fun get(url: String) = URL(url).readBytes()
}

/** Files on the phone that the system picker hands out: name, type, reported size and bytes. */
class PickedFiles : ContentProvider() {
    class Picked(val type: String, val size: Long)

    companion object {
        val files = mutableMapOf<String, Picked>()

        fun add(name: String, content: String, type: String, size: Long = content.length.toLong()): Uri {
            files[name] = Picked(type, size)
            val uri = Uri.parse("content://picked/$name")
            val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
            shadowOf(resolver).registerInputStreamSupplier(uri) { content.byteInputStream() }
            return uri
        }
    }

    override fun onCreate() = true

    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.type

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            val file = files.getValue(uri.lastPathSegment!!)
            addRow(projection!!.map { if (it == OpenableColumns.SIZE) file.size else uri.lastPathSegment })
        }

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
