/*
 * Exercises playback end to end. It starts play from a folder and from a search result, works the
 * player's transport, seek and speed controls, checks playback errors with retry, and checks
 * lyrics that follow the position or fail to load. Each test writes the library, starts a server
 * and an app host, and waits for the root listing. Most then hold a track loaded and paused, so
 * positions come out exact.
 */
package com.syrozo.audiobible

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.net.ServerSocket
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var folder: File
    private lateinit var server: CatalogServerProcess
    private lateinit var host: AppHost

    @Before fun start() {
        folder = writeLibrary(tmp.newFolder())
        server = CatalogServerProcess(folder)
        host = AppHost(server.url)
        compose.awaitText("Genesis/")
    }

    @After fun stop() {
        host.close()
        server.close()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Pauses [title] once it plays; a click that lands while the player changes state is repeated. */
    private fun pauseWhenPlaying(title: String) = until {
        if (compose.shown("暂停")) click("暂停")
        host.playback.run { this.title == title && !isPlaying && !isBuffering && durationMs > 0 }
    }

    private fun playFromGenesis(title: String) {
        click("Genesis/")
        compose.awaitText(title)
        click(title)
        pauseWhenPlaying(title)
    }

    private fun openPlayer() {
        // The title appears both in the list and in the mini player. The last match is the mini
        // player, which comes after the list.
        compose.onAllNodesWithText(host.playback.title).onLast().performClick()
        compose.awaitText("返回")
    }

    private fun seek(positionMs: Long) {
        // The slider is the only node with SetProgress. The wait relies on the track being paused,
        // so the position does not move on.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(positionMs.toFloat()) }
        until { host.playback.positionMs == positionMs }
    }

    /** A new server on the same port, given the app's listings first so that its ids match the old one's. */
    private fun restartServer() {
        // Same port, so the address the app stored still reaches the new server.
        server = CatalogServerProcess(folder, URI(server.url).port)
        val root = URI(server.url + "api/children").toURL().readText()
        // Takes Genesis's id from the root listing's JSON text, so it depends on "id" coming just
        // before "displayName".
        val genesis = Regex(""""id":(\d+),"displayName":"Genesis"""").find(root)!!.groupValues[1]
        URI(server.url + "api/children?parentId=$genesis").toURL().readText()
    }

    @Test fun tappingAFilePlaysItsFolderFromIt() {
        playFromGenesis("02 Eden")
        // 02 Eden is the second of the three Genesis files.
        with(host.playback) { assertEquals(listOf(2, 3, "Genesis"), listOf(currentIndex, queueSize, folderName)) }
        click("播放")
        until { host.playback.isPlaying }
        openPlayer()
    }

    @Test fun tappingASearchResultPlaysTheResults() {
        // Every file name except Miriam contains a 0, which gives four results.
        compose.onNode(hasSetTextAction()).performTextInput("0")
        compose.awaitText("02 Eden")
        click("02 Eden")
        pauseWhenPlaying("02 Eden")
        // The results are Exodus/01 Moses, then the three Genesis files.
        with(host.playback) { assertEquals(listOf(3, 4, "Genesis"), listOf(currentIndex, queueSize, folderName)) }
    }

    @Test fun playerControlsChangeThePlayback() {
        playFromGenesis("02 Eden")
        openPlayer()
        compose.awaitText("Genesis  2/3")
        click("下一首")
        pauseWhenPlaying("03 Flood")
        compose.awaitText("Genesis  3/3")
        seek(30_000)
        // The written files last ten minutes, hence 10:00.
        compose.awaitText("0:30 / 10:00")
        click("+15秒")
        // Paused, so the 15-second steps land exactly: 30000, then 45000, then back to 30000.
        until { host.playback.positionMs == 45_000L }
        click("-15秒")
        until { host.playback.positionMs == 30_000L }
        click("1.5x")
        until { host.playback.speed == 1.5f }
        seek(0)
        click("上一首")
        // 上一首 at position 0 is expected to move to 02 Eden and play it.
        until { host.playback.title == "02 Eden" && host.playback.isPlaying }
        click("返回")
        compose.awaitText("刷新")
    }

    @Test fun playbackErrorOffersRetry() {
        click("Genesis/")
        compose.awaitText("02 Eden")
        server.close()
        click("02 Eden")
        until { host.playback.error != null }
        openPlayer()
        restartServer()
        click("重试播放")
        until { host.playback.isPlaying && host.playback.error == null }
    }

    @Test fun lyricsFollowThePositionAndMissingLyricsAreSaid() {
        playFromGenesis("01 Creation")
        openPlayer()
        compose.awaitText("In the beginning")
        seek(30_000)
        compose.onNodeWithText("Let there be light").assertIsSelected()
        compose.onNodeWithText("In the beginning").assertIsNotSelected()
        click("下一首")
        compose.awaitText("暂无歌词")
    }

    @Test fun failedLyricsLoadOffersRetry() {
        playFromGenesis("03 Flood")
        openPlayer()
        server.close()
        // From 03 Flood, the next track is expected to be 01 Creation, the file with lyrics, whose
        // lyrics request fails while the server is down.
        click("下一首")
        compose.awaitText("歌词加载失败", substring = true)
        // A retry still waiting when the track changes leaves the new track's lyrics alone.
        val slowServer = ServerSocket(URI(server.url).port)
        click("重试")
        // Moves on to 02 Eden, which has no lyrics, while that retry is still waiting.
        click("下一首")
        compose.awaitText("暂无歌词")
        slowServer.close()
        // Runs about one second of real and looper time so the stale request fails after the
        // socket closes. The text shown must not change.
        val end = System.currentTimeMillis() + 1_000
        until { System.currentTimeMillis() > end }
        assert(compose.shown("暂无歌词"))
        // Back to 01 Creation, whose lyrics keep failing until the server returns.
        click("上一首")
        compose.awaitText("歌词加载失败", substring = true)
        restartServer()
        click("重试")
        compose.awaitText("In the beginning")
    }
}
