/*
 * Builds UPI pay deep links, lists device apps able to open them, and turns an app's key=value
 * reply into an UpiResult. newTxnRef, payUri and parse fit one payment attempt: the reference goes
 * into the link's tr field, and the reply string goes to parse. Nothing is stored between calls.
 */
package com.melmelor.cloudstorage.storageapp.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.melmelor.cloudstorage.storageapp.BuildConfig

object Upi {
    private const val UPI_VPA = BuildConfig.UPI_VPA
    private const val UPI_PAYEE_NAME = "Sample Payee"

    fun isConfigured(): Boolean = UPI_VPA.isNotBlank()

    /** Build the pay deep link for an amount in whole rupees. */
    fun payUri(amountRupees: Int, txnRef: String, note: String): Uri =
        Uri.Builder()
            .scheme("upi").authority("pay")
            .appendQueryParameter("pa", UPI_VPA)
            .appendQueryParameter("pn", UPI_PAYEE_NAME)
            .appendQueryParameter("tr", txnRef)
            .appendQueryParameter("tn", note)
            .appendQueryParameter("am", String.format("%d.00", amountRupees))
            .appendQueryParameter("cu", "INR")
            .build()

    /** UPI apps installed on the device, found by resolving the pay intent. */
    fun installedApps(context: Context): List<UpiApp> {
        val pm = context.packageManager
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay"))
        // Android 13 and later take ResolveInfoFlags; older versions use the int overload, hence
        // the deprecation suppression.
        val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            pm.queryIntentActivities(probe, PackageManager.ResolveInfoFlags.of(0))
        else
            @Suppress("DEPRECATION") pm.queryIntentActivities(probe, 0)
        // One package may expose several matching activities, so only the first per package is
        // kept, then labels are sorted case-insensitively.
        return resolved
            .distinctBy { it.activityInfo.packageName }
            .map { UpiApp(it.activityInfo.packageName, it.loadLabel(pm).toString(), it.loadIcon(pm)) }
            .sortedBy { it.label.lowercase() }
    }

    /** Fresh per-attempt transaction reference. */
    fun newTxnRef(): String = "${System.currentTimeMillis()}${(1000..9999).random()}"

    /** Parse the response string returned by the UPI app. */
    fun parse(response: String?): UpiResult {
        if (response.isNullOrBlank()) return UpiResult.NoResponse
        // For example "txnId=AB1&Status=success" becomes {txnid=AB1, status=success}. Pieces
        // without '=' are dropped, values are URL-decoded, and a later duplicate key wins.
        val m = response.split('&').mapNotNull {
            val kv = it.split('=', limit = 2)
            if (kv.size == 2) kv[0].trim().lowercase() to Uri.decode(kv[1].trim()) else null
        }.toMap()
        val id = m["txnid"]
        // The status is uppercased first, so "success" counts as SUCCESS. Any other status
        // present, such as FAILURE, gives Failed.
        return when (m["status"]?.uppercase()) {
            null -> UpiResult.NoResponse
            "SUCCESS" -> UpiResult.Success(id, response)
            "SUBMITTED", "PENDING" -> UpiResult.Submitted(id, response)   // never treat SUBMITTED as paid
            else -> UpiResult.Failed(response)
        }
    }
}
