/*
 * Starts the app's single screen: ImageReload.install is given this activity before edge-to-edge
 * drawing is turned on, and then the window content is handed to the TerminalApp composable.
 */
package com.fenbevio.terminal

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.fenbevio.terminal.net.ImageReload

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImageReload.install(this)
        enableEdgeToEdge()
        setContent { TerminalApp() }
    }
}
