/*
 * Covers the login path: the splash and login screens, Google sign-in with the phone's account,
 * signing out, and account deletion. Deletion is checked both when it succeeds and when it fails.
 * The server is stopped partway through some tests to force failures.
 */
package com.melmelor.cloudstorage.storageapp

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melmelor.cloudstorage.storageapp.data.AuthRepository
import com.melmelor.cloudstorage.storageapp.data.AuthState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.phone.GoogleAccount

@RunWith(AndroidJUnit4::class)
class SignInTest : AppTest() {
    @Test
    fun startShowsSplashThenLogin() {
        launch()
        // The splash shows for Loading, which comes before the session's first status.
        assertEquals(AuthState.Loading, runBlocking { AuthRepository().state.first() })
        waitFor("Continue with Google")
        assertTrue(shows("Privacy Policy") && shows("Terms & Conditions"))
    }

    @Test
    fun signInWithGoogleOpensHomeAndSettingsShowTheAccount() {
        signIn()
        // Signing in creates a server user whose email is the phone account's.
        assertEquals(GoogleAccount.EMAIL, server.users.getValue(uid).email)
        click("Settings")
        waitFor(GoogleAccount.NAME)
        // A new account starts on the Free plan with nothing stored.
        assertTrue(shows(GoogleAccount.EMAIL) && shows("Free plan") && shows("0 B of 500 MB used · Upgrade"))
    }

    @Test
    fun refusedSignInSaysWhyAndStaysOnLogin() {
        launch()
        // The server is stopped after launch, so only the sign-in call fails.
        server.stop()
        click("Continue with Google")
        waitFor("Couldn't sign in", substring = true)
    }

    @Test
    fun signOutFromSettingsReturnsToLogin() {
        signIn()
        click("Settings")
        // The last row brings Sign out up from under the navigation bar.
        scrollTo("Delete account")
        click("Sign out")
        waitFor("Continue with Google")
    }

    @Test
    fun deleteAccountRemovesEveryFileThenTheUser() {
        signIn {
            file("a.txt")
            file("trip/b.jpg")
        }
        click("Settings")
        scrollTo("Delete account")
        click("Delete account")
        click("Delete everything")
        waitFor("Continue with Google")
        // The top-level file and the nested one are both removed along with the user.
        assertTrue(server.objects.isEmpty() && server.users.isEmpty())
    }

    @Test
    fun deleteAccountFailureShowsASnackbarAndStaysSignedIn() {
        signIn { file("a.txt") }
        click("Settings")
        // Stopped only after Settings has loaded, so the deletion is what fails.
        server.stop()
        scrollTo("Delete account")
        click("Delete account")
        click("Delete everything")
        waitFor("Couldn't delete your account", substring = true)
        // Sign out still showing means the user stayed signed in.
        assertTrue(shows("Sign out"))
    }
}
