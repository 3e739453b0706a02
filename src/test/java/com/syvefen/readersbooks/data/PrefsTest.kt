/*
 * Checks that Prefs publishes each change on its settings state and stores it, so a Prefs built
 * afresh on the same Robolectric context reads equal settings.
 */
package com.syvefen.readersbooks.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrefsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun settingsSurviveANewPrefs() {
        val prefs = Prefs(context)
        prefs.setLibrary("https://dav.example/books", "ann", "secret")
        prefs.setNotes("https://dav.example/notes", "", "")
        prefs.setLibraryFolders(listOf("b", "a"))
        prefs.setLibraryExcluded(listOf("a/old"))
        prefs.librarySort = BookSort.AUTHOR
        prefs.setShelfSort(ShelfSort.SIZE)
        prefs.font = FontChoice.MONO
        prefs.readerSp = 22
        prefs.shelfKeepDays = 90
        prefs.setLibraryFoldersAsked()
        // The settings are compared with equals, so every value set above must survive the reload.
        val written = prefs.settings.value
        // libraryConfigured follows from the url, user and password given to setLibrary.
        assertTrue(written.libraryConfigured)
        assertEquals(listOf("b", "a"), written.libraryFolders)
        assertEquals(written, Prefs(context).settings.value)
    }

    @Test
    fun toggleThemeFlipsTheTheme() {
        val prefs = Prefs(context)
        assertEquals(ThemeMode.SYSTEM, prefs.settings.value.theme)
        // toggleTheme picks the opposite of what is shown now, not of the stored value: from
        // SYSTEM while dark, it goes to LIGHT.
        prefs.toggleTheme(currentlyDark = true)
        assertEquals(ThemeMode.LIGHT, prefs.settings.value.theme)
        prefs.toggleTheme(currentlyDark = false)
        assertEquals(ThemeMode.DARK, prefs.settings.value.theme)
        assertEquals(ThemeMode.DARK, Prefs(context).settings.value.theme)
    }

    @Test
    fun blankLibraryIsUnconfigured() {
        val prefs = Prefs(context)
        prefs.setLibrary("https://dav.example", "ann", "secret")
        prefs.setLibraryFolders(listOf("books"))
        // Blanking the library also clears its folders and libraryStarted, and a new Prefs sees
        // that too.
        prefs.setLibrary("", "", "")
        val s = prefs.settings.value
        assertFalse(s.libraryConfigured)
        assertFalse(s.libraryStarted)
        assertEquals(emptyList<String>(), s.libraryFolders)
        assertFalse(Prefs(context).settings.value.libraryStarted)
    }
}
