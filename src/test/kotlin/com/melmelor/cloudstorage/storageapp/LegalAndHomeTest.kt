/*
 * Checks that the legal documents open from both the login screen and Settings and close back to
 * the screen below. It also checks that Home sums the user's storage, takes its plan from the
 * subscription rows seeded on the server, and opens a category list.
 */
package com.melmelor.cloudstorage.storageapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.SupabaseServer

@RunWith(AndroidJUnit4::class)
class LegalAndHomeTest : AppTest() {
    @Test
    fun legalDocumentsOpenFromLoginAndSettingsAndBackCloses() {
        launch()
        click("Privacy Policy")
        waitFor("Last updated: 23 October 2026")
        // The system back press, sent through the dispatcher, closes the document and returns to
        // login.
        activity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Continue with Google")
        click("Continue with Google")
        click("Settings")
        click("Terms & Conditions")
        waitFor("Agreement")
        clickIcon("Back")
        // Nothing underneath stays composed while a document is open, so the shell starts on Home.
        waitFor("Welcome back")
    }

    /**
     * Adds a subscription row whose expiry is the given number of days from now. A negative count
     * gives an expiry already past.
     */
    private fun SupabaseServer.subscription(plan: String, status: String, days: Long) = subscriptions.add(buildJsonObject {
        put("plan", plan)
        put("amount", 1)
        put("status", status)
        put("txn_ref", "$plan-$status")
        put("expires_at", Instant.now().plus(days, DAYS).toString())
        put("user_id", uid)
    })

    @Test
    fun homeShowsUsageOfTheLargestActivePlanAndCategoriesOpen() {
        signIn {
            file("a.jpg", "x".repeat(2048), "image/jpeg")
            file("trips/.keep")
            file("trips/day1/b.png", "x".repeat(1024), "image/png")
            file("notes.pdf", "x".repeat(1536), "application/pdf")
            subscription("basic", "active", 10)
            subscription("pro", "active", 5)
            subscription("ultra", "active", -1)
            // Only basic and pro are active and unexpired. ultra expired a day ago and premium is
            // pending, so the largest valid plan is pro.
            subscription("premium", "pending", 30)
        }
        // 2048 + 1024 + 1536 = 4608 bytes, shown as 4.5 KB.
        waitFor("4.5 KB of 100 GB used")
        waitFor("Pro plan")
        // Images counts a.jpg and the nested b.png: 2048 + 1024 = 3072 bytes, or 3.0 KB.
        waitFor("2 files · 3.0 KB")
        scrollTo("1 file · 1.5 KB")
        waitFor("1 file · 1.5 KB")
        // Recent images show thumbnails from signed URLs.
        scrollTo("a.jpg")
        // Waits until a signed link has been issued for a.jpg's object, which the thumbnail needs.
        compose.waitUntil(30_000) { server.signedUrls.values.any { it.first == "$uid/a.jpg" } }
        scrollTo("Images")
        click("Images")
        waitFor("b.png")
        // The Images list holds only image files.
        assertFalse(shows("notes.pdf"))
        clickIcon("Back")
        waitFor("Welcome back")
    }
}
