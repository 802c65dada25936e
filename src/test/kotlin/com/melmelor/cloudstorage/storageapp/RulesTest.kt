/*
 * Unit tests for rules that need no screen: guest detection, account fields, UPI parsing and pay
 * links, plan lookup, file categories and byte formatting. They use the Android runner because
 * android.util.Base64 and the pay link's URI need the Android runtime.
 */
package com.melmelor.cloudstorage.storageapp

import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melmelor.cloudstorage.storageapp.data.CloudItem
import com.melmelor.cloudstorage.storageapp.data.FileCategory
import com.melmelor.cloudstorage.storageapp.data.Plan
import com.melmelor.cloudstorage.storageapp.data.Upi
import com.melmelor.cloudstorage.storageapp.data.UpiResult
import com.melmelor.cloudstorage.storageapp.data.isGuest
import com.melmelor.cloudstorage.storageapp.data.toAccount
import com.melmelor.cloudstorage.storageapp.ui.files.formatBytes
import io.github.jan.supabase.auth.user.UserInfo
import java.util.Locale
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * The server's user JSON has more fields than the test builds, and ignoreUnknownKeys stops any
     * that UserInfo lacks from failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A null email is written into the template as the literal null, so the field is JSON null and
     * not missing.
     */
    private fun user(email: String?, metadata: String = "{}") =
        json.decodeFromString<UserInfo>("""{"id":"u1","aud":"authenticated","email":${email?.let { "\"$it\"" }},"user_metadata":$metadata}""")

    /**
     * Only the payload is real: URL-safe Base64 with no padding or line breaks, as in a JWT. The
     * literal "h" and "s" parts show that isGuest reads only the middle part.
     */
    private fun token(payload: String) =
        "h." + Base64.encodeToString(payload.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".s"

    @Test
    fun guestsAreUsersWithoutEmailOrAnonymousTokens() {
        val user = user("a@example.com")
        // A user with no email is a guest even when the token has no anonymous claim.
        assertTrue(isGuest(user(null), token("{}")))
        assertTrue(isGuest(user, token("""{"is_anonymous":true}""")))
        // The claim is parsed as JSON, not matched as text, so a space after the colon still
        // counts.
        assertTrue(isGuest(user, token("""{"is_anonymous": true}""")))
        assertFalse(isGuest(user, token("""{"is_anonymous":false}""")))
        // A token without three parts does not make a user with an email a guest.
        assertFalse(isGuest(user, "not-a-jwt"))
    }

    @Test
    fun accountNameAndPictureFallBackAcrossProviderKeys() {
        // full_name is taken before name, and avatar_url before picture.
        val full = user("a@example.com", """{"full_name":"Asha R","name":"Asha","avatar_url":"https://a/1","picture":"https://a/2"}""").toAccount()
        assertEquals(listOf("u1", "Asha R", "a@example.com", "https://a/1"), listOf(full.uid, full.name, full.email, full.avatarUrl))
        // A blank full_name counts as missing, so name is used.
        val fallback = user("a@example.com", """{"full_name":" ","name":"Asha","picture":"https://a/2"}""").toAccount()
        assertEquals("Asha" to "https://a/2", fallback.name to fallback.avatarUrl)
        assertEquals(null to null, user("a@example.com").toAccount().let { it.name to it.avatarUrl })
    }

    @Test
    fun upiResponsesParseToTheirOutcome() {
        assertEquals(UpiResult.Success("T1", "txnId=T1&responseCode=00&Status=SUCCESS"), Upi.parse("txnId=T1&responseCode=00&Status=SUCCESS"))
        assertEquals(UpiResult.Submitted("T2", "Status=SUBMITTED&txnId=T2"), Upi.parse("Status=SUBMITTED&txnId=T2"))
        // The status key is matched in either case. A pending status with no txnId gives Submitted
        // with a null id.
        assertEquals(UpiResult.Submitted(null, "status=pending"), Upi.parse("status=pending"))
        assertEquals(UpiResult.Failed("Status=FAILURE"), Upi.parse("Status=FAILURE"))
        // A txnId alone, with no success status, is treated as no response, as is an empty string.
        assertEquals(UpiResult.NoResponse, Upi.parse("txnId=T3&responseCode=ZD"))
        assertEquals(UpiResult.NoResponse, Upi.parse(""))
    }

    @Test
    fun payLinkCarriesPayeeAmountAndReference() {
        // The amount is written with two decimals, so 149 becomes 149.00.
        val uri = Upi.payUri(149, "R1", "AppSky CloudStorage Plus plan")
        assertEquals("upi" to "pay", uri.scheme to uri.authority)
        assertEquals(
            listOf(BuildConfig.UPI_VPA, "Sample Payee", "R1", "AppSky CloudStorage Plus plan", "149.00", "INR"),
            listOf("pa", "pn", "tr", "tn", "am", "cu").map { uri.getQueryParameter(it) },
        )
    }

    @Test
    fun plansResolveByIdAndOnlyPaidPublicOnesAreSold() {
        assertEquals(Plan.Pro, Plan.byId("pro"))
        // Any unknown id, or null, falls back to Free, which is left out of forSale.
        assertEquals(Plan.Free, Plan.byId("gold"))
        assertEquals(Plan.Free, Plan.byId(null))
        assertEquals(listOf(Plan.Basic, Plan.Plus, Plan.Pro, Plan.Premium, Plan.Ultra), Plan.forSale)
        // 1 shl 40 = 1,099,511,627,776 bytes, 1 TB in binary units.
        assertEquals(1L shl 40, Plan.Ultra.quotaBytes)
    }

    @Test
    fun categoriesTakeTheContentTypeOverTheExtension() {
        fun of(name: String, type: String?) = FileCategory.of(CloudItem(name, name, false, contentType = type))
        // The content type wins over the extension: a .pdf with image/png is an image.
        assertEquals(FileCategory.Images, of("a.pdf", "image/png"))
        assertEquals(FileCategory.Videos, of("clip", "video/mp4"))
        assertEquals(FileCategory.Audio, of("song.bin", "audio/mpeg"))
        // With no content type, the extension decides, in any case.
        assertEquals(FileCategory.Documents, of("REPORT.PDF", null))
        assertEquals(FileCategory.Documents, of("notes", "text/plain"))
        assertEquals(FileCategory.Other, of("archive.zip", "application/zip"))
    }

    @Test
    fun byteSizesUseBinaryUnitsWithOneDecimalBelowTen() {
        // The US locale makes the decimal separator a dot whatever the machine's default.
        Locale.setDefault(Locale.US)
        // 1023 stays in bytes. 1500 / 1024 = 1.46, which becomes 1.5 KB. 15000 / 1024 = 14.6 is at
        // least ten, so it rounds to 15 KB. 1 shl 51 is 2048 TB because TB is the largest unit.
        assertEquals(listOf("1023 B", "1.5 KB", "15 KB", "1.0 MB", "500 MB", "1.0 TB", "2048 TB"),
            listOf(1023L, 1500, 15000, 1L shl 20, 500L shl 20, 1L shl 40, 1L shl 51).map(::formatBytes))
    }
}
