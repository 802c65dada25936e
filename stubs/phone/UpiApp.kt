// Stand-in for a UPI payment app on the phone (a payment service, not rebuilt): it takes the
// app's `upi://pay` link and answers the way a UPI app does. It answers unpaid (cancelled, no
// payment) unless a test's own call sets another answer.
package stubs.phone

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import org.robolectric.Shadows.shadowOf

object UpiApp {
    const val PACKAGE = "in.standin.upi"
    const val LABEL = "Stand-in UPI"

    enum class Answer { Cancelled, Success, Submitted, Failure, NoResponse }

    var answer = Answer.Cancelled

    /** Installs the app: an activity that views `upi://pay` links, with its label and icon. */
    fun install(app: Application) {
        val component = ComponentName(PACKAGE, "$PACKAGE.PayActivity")
        val pm = shadowOf(app.packageManager)
        pm.addOrUpdateActivity(ActivityInfo().apply {
            packageName = PACKAGE
            name = component.className
            nonLocalizedLabel = LABEL
            exported = true
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE; nonLocalizedLabel = LABEL }
        })
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addDataScheme("upi")
            addDataAuthority("pay", null)
        })
        pm.addActivityIcon(component, ColorDrawable(Color.rgb(0x0F, 0x9D, 0x58)))
    }

    /** The result code and data the app returns for a pay link. */
    fun pay(link: Intent): Pair<Int, Intent?> {
        val ref = link.data?.getQueryParameter("tr")
        // Unlike a real UPI app, which shows its own screen and lets the user pay, the answer here
        // comes only from `answer`, which a test sets. Cancelled and NoResponse return without
        // response data.
        val status = when (answer) {
            Answer.Cancelled -> return Activity.RESULT_CANCELED to null
            Answer.NoResponse -> return Activity.RESULT_OK to null
            Answer.Success -> "SUCCESS"
            Answer.Submitted -> "SUBMITTED"
            Answer.Failure -> "FAILURE"
        }
        val code = if (answer == Answer.Success) "00" else "ZM"
        return Activity.RESULT_OK to Intent().putExtra("response", "txnId=UPI$ref&responseCode=$code&Status=$status&txnRef=$ref")
    }
}
