/*
 * Buys the Basic plan through the payment sheet and the UPI app, then checks the screen and the
 * subscription rows on the server. UpiApp.answer is set before the pay button is clicked.
 * Phone.answerUpi(scenario) runs last, after an app has been chosen. Both renewal and offline
 * payment are covered.
 */
package com.melmelor.cloudstorage.storageapp

import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.phone.Phone
import stubs.phone.UpiApp

@RunWith(AndroidJUnit4::class)
class PlansTest : AppTest() {
    /**
     * Reads a field as text. It is null only when the key is absent; a JSON null gives the text
     * "null".
     */
    private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content

    /** Pays for Basic with the stand-in UPI app, picked in the sheet or through the chooser. */
    private fun payForBasic(answer: UpiApp.Answer, app: String = UpiApp.LABEL, button: String = "Pay ₹99 with UPI") {
        UpiApp.answer = answer
        scrollTo(button)
        click(button)
        click(app)
        Phone.answerUpi(scenario)
    }

    private fun openPlans() {
        signIn()
        click("Upgrade")
        waitFor("Current plan")
    }

    @Test
    fun paidPlanIsActiveUntilItsExpiry() {
        openPlans()
        payForBasic(UpiApp.Answer.Success)
        waitFor("You're on Basic!")
        waitFor("25 GB of storage until", substring = true)
        val row = server.subscriptions.single()
        // removeSuffix lets an amount stored as 99.0 compare equal to "99".
        assertEquals(listOf("basic", "99", "active", uid), listOf("plan", "amount", "status", "user_id").map { row.text(it)?.removeSuffix(".0") })
        // The recorded UPI transaction id must be "UPI" followed by the row's txn_ref.
        assertEquals("UPI" + row.text("txn_ref"), row.text("upi_txn_id"))
        click("Done")
        // The quota shown has moved from Free's 500 MB to Basic's 25 GB.
        waitFor("0 B of 25 GB used", substring = true)
    }

    @Test
    fun unpaidSubmittedAndUnansweredPaymentsAreRecorded() {
        openPlans()
        payForBasic(UpiApp.Answer.Cancelled)
        waitFor("Payment not completed")
        click("Done")
        // This time the app is reached through the system chooser rather than the sheet's own
        // entry.
        payForBasic(UpiApp.Answer.Submitted, app = "Other app…")
        waitFor("Payment pending")
        click("Done")
        payForBasic(UpiApp.Answer.NoResponse)
        // With no answer from the UPI app, the user is asked. Confirming records the payment as
        // pending.
        click("Yes, it was paid")
        waitFor("Payment pending")
        assertEquals(listOf("failed", "pending", "pending"), server.subscriptions.map { it.text("status") })
        // A cancelled payment is stored as failed, and the two others as pending. None of them
        // grants the plan, so the Free quota stays.
        assertTrue(shows("0 B of 500 MB used", substring = true))
    }

    @Test
    fun aSecondPeriodStartsWhenTheFirstEnds() {
        openPlans()
        payForBasic(UpiApp.Answer.Success)
        click("Done")
        payForBasic(UpiApp.Answer.Success, button = "Current plan · Renew for ₹99")
        waitFor("You're on Basic!")
        val expiries = server.subscriptions.map { Instant.parse(it.text("expires_at")) }
        // The renewal's expiry is exactly 30 days after the first one, so the second period starts
        // where the first ends, not from now.
        assertEquals(30, Duration.between(expiries[0], expiries[1]).toDays())
    }

    @Test
    fun paymentsAreKeptOnThePhoneWhileTheServerIsDownAndSentLater() {
        openPlans()
        // The server is down before payment, so the result can only be kept on the phone.
        server.stop()
        payForBasic(UpiApp.Answer.Success)
        waitFor("You're on Basic!")
        assertTrue(server.subscriptions.isEmpty())
        server.start()
        // The next time the app opens, the plan is loaded and the kept payment is sent.
        scenario.close()
        // Relaunching the activity is what sends the kept payment once the server is back.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Welcome back")
        waitFor("Basic plan")
        assertEquals("active", server.subscriptions.single().text("status"))
    }
}
