/*
 * Starts the app by building a single AuthRepository and handing it to the Compose root, wrapped
 * in the app theme.
 */
package com.melmelor.cloudstorage.storageapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.melmelor.cloudstorage.storageapp.data.AuthRepository
import com.melmelor.cloudstorage.storageapp.ui.AppRoot
import com.melmelor.cloudstorage.storageapp.ui.theme.CloudBoxTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A new repository is built on every onCreate, so each recreation of the activity gets a
        // fresh one.
        val authRepository = AuthRepository()
        setContent {
            CloudBoxTheme {
                AppRoot(authRepository)
            }
        }
    }
}
