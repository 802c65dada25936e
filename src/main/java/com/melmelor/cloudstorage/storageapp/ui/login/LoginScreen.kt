package com.melmelor.cloudstorage.storageapp.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melmelor.cloudstorage.storageapp.data.Supabase
import com.melmelor.cloudstorage.storageapp.ui.Splash
import com.melmelor.cloudstorage.storageapp.ui.legal.LegalDoc
import io.github.jan.supabase.compose.auth.NativeSignInResult
import io.github.jan.supabase.compose.auth.composeAuth
import io.github.jan.supabase.compose.auth.rememberSignInWithGoogle

/** Signed-out screen: the splash's brand, Google sign-in and the legal documents. */
@Composable
fun LoginScreen(onOpenLegal: (LegalDoc) -> Unit) {
    Splash(null) {
        Text(
            "Your files, safe in the cloud and with you everywhere.",
            style = MaterialTheme.typography.bodyLarge,
            color = Color.White.copy(alpha = 0.85f),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(40.dp))
        if (Supabase.isGoogleConfigured) {
            GoogleSignIn()
        } else {
            Text(
                "Google sign-in isn't set up yet. Add google.web.client.id to local.properties and rebuild.",
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.Center) {
            LegalDoc.entries.forEach { doc ->
                TextButton(onClick = { onOpenLegal(doc) }) { Text(doc.title, color = Color.White) }
            }
        }
    }
}

/** The Google button, and what went wrong when a sign-in fails. */
@Composable
private fun GoogleSignIn() {
    var error by remember { mutableStateOf<String?>(null) }
    // Success needs nothing here: the session status switches the app to the signed-in shell.
    val google = Supabase.client.composeAuth.rememberSignInWithGoogle(onResult = { result ->
        error = when (result) {
            is NativeSignInResult.Error -> "Couldn't sign in: ${result.message}"
            NativeSignInResult.ClosedByUser, NativeSignInResult.Success -> null
        }
    })
    Button(
        onClick = { error = null; google.startFlow() },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFF312E81)),
    ) { Text("Continue with Google", style = MaterialTheme.typography.titleMedium) }
    error?.let {
        Spacer(Modifier.height(12.dp))
        Text(it, color = Color.White, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
}
