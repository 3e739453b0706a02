package com.syvefen.readersbooks

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The resources resolve through the sources' own R.java ids, which res/values/public.xml pins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun stringsPluralsAndFontsResolveThroughRJava() {
        val res = context.resources
        assertEquals("Reader's Books", res.getString(R.string.app_name))
        assertEquals(0x7f0b0006, R.string.app_name)
        // Format arguments as the callers pass them.
        assertEquals("in Novels", res.getString(R.string.in_folder, "Novels"))
        assertEquals("Scanning… 3 folders, 40 books", res.getString(R.string.scanning, 3, 40))
        assertEquals("“Emma” is now in the library, in Novels.",
            res.getString(R.string.sent_to_library, "Emma", "Novels"))
        // The two strings added after R.java's last one.
        assertEquals("Importing the book…", res.getString(R.string.importing))
        assertEquals("The book couldn't be imported.", res.getString(R.string.import_failed))
        // Plurals pick their form by count.
        assertEquals("1 book", res.getQuantityString(R.plurals.n_books, 1, 1))
        assertEquals("3 books", res.getQuantityString(R.plurals.n_books, 3, 3))
        assertEquals("2 issues", res.getQuantityString(R.plurals.n_issues, 2, 2))
        // The fonts the reader loads.
        assertNotNull(res.getFont(R.font.literata))
        assertNotNull(res.getFont(R.font.roboto))
        assertNotNull(res.getFont(R.font.roboto_mono))
        // The manifest's resources.
        assertEquals("Theme.ReadersBooks", res.getResourceEntryName(R.style.Theme_ReadersBooks))
        assertEquals("credentials_paths", res.getResourceEntryName(R.xml.credentials_paths))
        assertEquals("ic_launcher", res.getResourceEntryName(R.mipmap.ic_launcher))
    }
}
