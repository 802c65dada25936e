// The phone's part, shared by the start and the tests: under Robolectric it starts the stand-in
// Supabase server, the app's content providers, the stand-in Google account and UPI app, then
// launches MainActivity as the launcher would.
package stubs.phone

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melmelor.cloudstorage.storageapp.BuildConfig
import com.melmelor.cloudstorage.storageapp.MainActivity
import com.melmelor.cloudstorage.storageapp.data.Supabase
import io.github.jan.supabase.auth.auth
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import stubs.server.SupabaseServer

object Phone {
    /** The stand-in server on the port local.properties names; null when Supabase isn't set. */
    var server: SupabaseServer? = null
        private set

    fun launch(): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Tests launch the app several times in one JVM. supabase-kt keeps its session in memory
        // when the phone's storage is wiped, so each launch starts signed out on a fresh server.
        if (server != null) runBlocking { Supabase.client.auth.clearSession() }
        server?.stop()
        server = BuildConfig.SUPABASE_URL.takeIf { it.isNotBlank() }?.let {
            SupabaseServer(URI(it).port, BuildConfig.SUPABASE_KEY, BuildConfig.GOOGLE_WEB_CLIENT_ID).apply { start() }
        }
        // Without the framework's credential service, androidx.credentials asks the providers
        // that apps declare in their services' meta-data: the stand-in Google account.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = GoogleAccount::class.java.name
            metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleAccount::class.java.name) }
        })
        UpiApp.answer = UpiApp.Answer.Cancelled
        UpiApp.install(app)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** The UPI app (picked directly or through the chooser) answers the pay link it was sent. */
    fun answerUpi(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        val link = if (started.intent.action == Intent.ACTION_CHOOSER) {
            @Suppress("DEPRECATION") started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        } else started.intent
        // Unlike on a device, no UPI activity is started: the pay link, unwrapped from the chooser
        // if one was shown, is answered at once by UpiApp.pay, and the result is handed back to
        // the activity through Robolectric.
        val (code, data) = UpiApp.pay(link)
        shadowOf(activity).receiveResult(started.intent, code, data)
    }
}
