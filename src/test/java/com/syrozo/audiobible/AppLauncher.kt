/*
 * Runs the whole app once under Robolectric against a real catalog server for a given folder, then
 * reports what the first screen shows. Native graphics mode is needed so that drawing the window
 * produces real pixels.
 */
package com.syrozo.audiobible

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, where Robolectric hosts Android: `mvn test -Dtest=AppLauncher -Dfolder=<audio folder>`.
 * Serves the folder with stubs/CatalogServer.java, launches MainActivity against it, prints the screen's
 * texts and saves it to target/screen.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // The folder system property must be set. The host is closed before the server as the use
        // blocks unwind.
        CatalogServerProcess(File(System.getProperty("folder"))).use { server ->
            AppHost(server.url).use { host ->
                until { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                    .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
                val view = host.activity.get().window.decorView
                // The bitmap takes the decor view's laid-out size and is saved as a lossless PNG,
                // for which the quality value 100 is ignored.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
