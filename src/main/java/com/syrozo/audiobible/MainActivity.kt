/*
 * Sets the activity's content to AppRoot inside a MaterialTheme with default colours and type, so
 * every screen draws within that theme.
 */
package com.syrozo.audiobible

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.syrozo.audiobible.ui.AppRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                AppRoot()
            }
        }
    }
}
