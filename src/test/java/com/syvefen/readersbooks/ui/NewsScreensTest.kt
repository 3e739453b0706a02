package com.syvefen.readersbooks.ui

import android.Manifest
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Magazines
import com.syvefen.readersbooks.remote.DavServer
import com.syvefen.readersbooks.remote.Epubs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The news screens on the real App against a folder served over WebDAV by rclone, holding two
 * issues of one magazine and a novel: the news shelf of the library and the news list, the
 * periodical screen in both modes (front pages and opening an issue at a headline's article), and
 * the issues of a magazine on the shelf.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w420dp-h2400dp")
class NewsScreensTest {
    companion object {
        lateinit var dav: DavServer

        @BeforeClass @JvmStatic fun start() {
            dav = DavServer()
            dav.put("News/2024-03-01 The Weekly.epub", Epubs.issue("The Weekly — 1 March 2024", "2024-03-01", listOf("Rain again", "Bridge opens")), modified = 1709251200000)
            dav.put("News/2024-03-08 The Weekly.epub", Epubs.issue("The Weekly — 8 March 2024", "2024-03-08", listOf("Sun at last", "Bridge closes")), modified = 1709856000000)
            dav.put("Books/Anne - Novel.epub", Epubs.novel("A Novel"))
        }

        @AfterClass @JvmStatic fun stop() = dav.close()
    }

    // Effects resume on the main thread as the test clock advances: with the default unconfined
    // dispatcher, a front page read on Dispatchers.IO laid out the next frame on the IO thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<androidx.activity.ComponentActivity>(StandardTestDispatcher())

    private lateinit var app: App
    private lateinit var nav: Nav

    private val s get() = app.prefs.settings.value

    /** The account set, a scan run to its end and the books sorted into news and the rest. */
    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.prefs.setLibrary(dav.url, dav.user, dav.password)
        app.remote.requestScan(s, true)
        val until = System.currentTimeMillis() + 40_000
        while (app.remote.news(s, app.remote.kinds.value).size < 2 || app.remote.sorting.value != null) {
            assertTrue("the issues were not sorted out", System.currentTimeMillis() < until)
            Thread.sleep(50)
        }
    }

    /** Shows the app's screens from [home] on, routed as MainActivity routes them. */
    private fun show(home: Screen) {
        nav = Nav(home)
        rule.setContent {
            ReaderTheme(app.prefs.settings.value) {
                when (val screen = nav.current) {
                    Screen.Library -> LibraryScreen(nav, app)
                    Screen.News -> NewsScreen(nav = nav, app = app)
                    is Screen.Periodical -> PeriodicalScreen(nav = nav, app = app, key = screen.key)
                    is Screen.Issues -> IssuesScreen(nav = nav, app = app, magazine = screen.magazine, folder = screen.folder)
                    else -> BasicText(screen.toString())
                }
            }
        }
        rule.waitForIdle()
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun issues(n: Int) = app.resources.getQuantityString(R.plurals.n_issues, n, n)

    private fun nodes(text: String) =
        rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)

    /** Waits until a node showing [text] is there. */
    private fun waitFor(text: String, timeout: Long = 20_000): SemanticsNodeInteraction {
        rule.waitUntil(timeout) { nodes(text).fetchSemanticsNodes().isNotEmpty() }
        return nodes(text)[0]
    }

    private fun absent(text: String) = nodes(text).fetchSemanticsNodes().isEmpty()

    /** How far down the window the first node showing [text] sits. */
    private fun top(text: String) = nodes(text).fetchSemanticsNodes().first().boundsInRoot.top

    @Test
    fun theNewsShelfLeadsToANewsListOfTheIssuesOnly() {
        show(Screen.Library)
        // The shelf row: the number of issues and the latest date.
        waitFor(issues(2)).performClick()
        rule.waitUntil(5_000) { nav.current == Screen.News }
        waitFor("2024-03-08 The Weekly")
        waitFor("2024-03-01 The Weekly")
        assertTrue(top("2024-03-08") < top("2024-03-01"))
        // The novel is on the drive but is no issue.
        assertTrue(absent("Novel"))
    }

    @Test
    fun thePeriodicalListsItsIssuesNewestFirst() {
        val key = app.remote.periodicals(s, app.remote.kinds.value).single().key
        show(Screen.Periodical(key))
        waitFor("The Weekly")
        waitFor("8 March 2024")
        waitFor("1 March 2024")
        assertTrue(top("8 March 2024") < top("1 March 2024"))
        assertTrue(absent("Novel"))
    }

    @Test
    fun theKioskShowsTheArticlesAndAHeadlineOpensItsArticle() {
        app.prefs.setNewsKiosk(true)
        val periodical = app.remote.periodicals(s, app.remote.kinds.value).single()
        // The front pages are read first (a read that fails is tried again), so the cards find
        // them at hand; the by-periodical test has a card read its own.
        for (issue in periodical.issues) runBlocking {
            var page = app.fronts.page(s, issue)
            for (again in 1..3) if (page == null) page = app.fronts.page(s, issue)
            assertTrue(page!!.titles.isNotEmpty())
        }
        show(Screen.Periodical(periodical.key))
        // Each issue is its front page: the titles of its articles.
        waitFor("Sun at last")
        waitFor("Rain again")
        waitFor("Bridge opens")
        waitFor("Bridge closes").performClick()
        rule.waitUntil(30_000) { nav.current is Screen.Book }
        val entry = app.library.books.value.single()
        assertEquals(Screen.Book(entry.id), nav.current)
        assertTrue(entry.source!!.endsWith("2024-03-08%20The%20Weekly.epub") || entry.source!!.endsWith("2024-03-08 The Weekly.epub"))
        // The reader opens at the article of the headline.
        val chapter = app.library.book(entry).chapterOf(null, "Bridge closes")!!
        assertTrue(chapter > 0)
        assertEquals(chapter, entry.chapter)
    }

    @Test
    fun byPeriodicalTheNewsShowsEachPeriodicalsLatestFrontPage() {
        app.prefs.setNewsByPeriodical(true)
        app.prefs.setNewsKiosk(true)
        show(Screen.News)
        waitFor(app.resources.getQuantityString(R.plurals.n_periodicals, 1, 1))
        // The latest issue's front page stands for the periodical.
        waitFor("Sun at last")
        assertTrue(absent("Rain again"))
        waitFor("The Weekly").performClick()
        val key = app.remote.periodicals(s, app.remote.kinds.value).single().key
        rule.waitUntil(5_000) { nav.current == Screen.Periodical(key) }
    }

    @Test
    fun theIssuesOfAMagazineOnTheShelfOpen() {
        val onShelf = runBlocking {
            app.remote.news(s, app.remote.kinds.value).map { app.downloads.fetch(s, it).getOrThrow() }
        }
        assertTrue(onShelf.all { it.magazine })
        val key = Magazines.key(onShelf.first().title)
        show(Screen.Issues(magazine = key))
        waitFor(issues(2))
        waitFor("8 March 2024")
        waitFor("1 March 2024")
        assertTrue(top("8 March 2024") < top("1 March 2024"))
        nodes("1 March 2024")[0].performClick()
        rule.waitForIdle()
        val first = onShelf.single { it.title.contains("1 March") }
        assertEquals(Screen.Chapters(first.id), nav.current)

        // The followed folder's books on the phone are the same issues.
        rule.runOnIdle { nav.home(); nav.stack[0] = Screen.Issues(folder = "News") }
        waitFor("The Weekly — 8 March 2024")
        waitFor("The Weekly — 1 March 2024")
        assertTrue(absent("Novel"))
    }
}
