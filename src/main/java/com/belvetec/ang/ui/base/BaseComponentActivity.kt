/*
 * Base of the app's Compose screens: sets the subclass's ScreenContent inside AppTheme.
 */
package com.belvetec.ang.ui.base

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.compose.AppTheme

abstract class BaseComponentActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                ScreenContent()
            }
        }
    }

    @Composable
    abstract fun ScreenContent()
}
