/*
 * Drives the library screen end to end against a real catalog server that serves a freshly written
 * folder. It covers the listing, server address changes, breadcrumb and back navigation, a refresh
 * that skips the cache, and search. The server starts in @Before, while each test opens the app
 * host itself so that one test can point it at a different address first.
 */
package com.syrozo.audiobible

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    /**
     * The empty rule lets AppHost launch MainActivity itself while the rule still finds the
     * activity's nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var folder: File
    private lateinit var server: CatalogServerProcess
    private var host: AppHost? = null

    @Before fun serve() {
        folder = writeLibrary(tmp.newFolder())
        server = CatalogServerProcess(folder)
    }

    @After fun stop() {
        host?.close()
        server.close()
    }

    private fun start(url: String = server.url) {
        host = AppHost(url)
        compose.awaitText("Genesis/")
    }

    /**
     * Blocks on the settings read. The checks below expect the normalized form, not the typed
     * text.
     */
    private fun storedUrl() = runBlocking { host!!.app.container.settingsRepository.currentBaseUrl() }

    /**
     * The dialog has a text field too, so the search field is the one that has no dialog above it.
     */
    private val searchField get() = compose.onNode(hasSetTextAction() and !hasAnyAncestor(isDialog()))

    @Test fun startShowsRootListing() {
        start()
        assert(compose.shown("Exodus/"))
    }

    @Test fun unreachableServerShowsErrorAndDialogStoresNormalisedAddress() {
        // An address where the listing is expected to fail.
        host = AppHost("http://127.0.0.1:9/")
        compose.awaitText("目录加载失败", substring = true)
        compose.onNodeWithText("重试").assertExists()
        compose.onNodeWithText("服务器").performClick()
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        field.performTextClearance()
        compose.onNodeWithText("保存").performClick()
        // Saving an empty field stores the default server address.
        until { storedUrl() == BuildConfig.DEFAULT_SERVER_URL }
        compose.awaitText("目录加载失败", substring = true)

        compose.onNodeWithText("服务器").performClick()
        field.performTextClearance()
        // Typed with a leading space, no scheme and two trailing slashes. Normalization must give
        // back exactly server.url.
        field.performTextInput(" " + server.url.removePrefix("http://").trimEnd('/') + "//")
        compose.onNodeWithText("保存").performClick()
        compose.awaitText("Genesis/")
        assertEquals(server.url, storedUrl())
    }

    @Test fun browseBreadcrumbsBackAndRoot() {
        start()
        compose.onNodeWithText("Exodus/").performClick()
        compose.awaitText("Songs/")
        compose.onNodeWithText("Songs/").performClick()
        compose.awaitText("Miriam")
        // Exodus is now an earlier crumb, so tapping it returns to that folder and does not reload
        // Songs.
        compose.onNodeWithText("Exodus").performClick()
        compose.awaitText("01 Moses")
        host!!.activity.get().onBackPressedDispatcher.onBackPressed()
        compose.awaitText("Genesis/")
        compose.onNodeWithText("Genesis/").performClick()
        compose.awaitText("02 Eden")
        compose.onNodeWithText("根目录").performClick()
        compose.awaitText("Exodus/")
        // An exact match: no breadcrumb named Genesis remains after returning to the root.
        assertFalse(compose.shown("Genesis", substring = false))
    }

    @Test fun refreshSkipsTheCache() {
        start()
        // Psalms is created after the root was loaded. Going back to the root shows the earlier
        // listing, and only 刷新 brings in the new folder.
        File(folder, "Psalms").mkdir()
        compose.onNodeWithText("Exodus/").performClick()
        compose.awaitText("Songs/")
        compose.onNodeWithText("根目录").performClick()
        compose.awaitText("Genesis/")
        assertFalse(compose.shown("Psalms/"))
        compose.onNodeWithText("刷新").performClick()
        compose.awaitText("Psalms/")
    }

    @Test fun searchListsResultsAndClears() {
        start()
        // 01 Moses and 03 Flood both contain an "o", and 02 Eden does not. Exodus is expected
        // among the texts shown.
        searchField.performTextInput("o")
        compose.awaitText("03 Flood")
        assert(compose.shown("01 Moses") && compose.shown("Exodus") && !compose.shown("02 Eden"))
        compose.onNodeWithText("清除").performClick()
        compose.awaitText("Genesis/")
        searchField.performTextInput("zzz")
        compose.awaitText("没有找到结果")
    }

    @Test fun searchFailureShowsMessage() {
        start()
        // With the server gone, a search must fail and show its message.
        server.close()
        searchField.performTextInput("Eden")
        compose.awaitText("搜索失败", substring = true)
    }
}
