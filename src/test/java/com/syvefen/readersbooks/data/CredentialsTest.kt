/*
 * Checks the credentials document: the build and read round trip for the books and notes accounts,
 * another app's account taken only as a fallback, and the two errors read raises.
 */
package com.syvefen.readersbooks.data

import com.syvefen.readersbooks.data.Credentials.Account
import com.syvefen.readersbooks.data.Credentials.Imported
import com.syvefen.readersbooks.data.Credentials.Notes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CredentialsTest {
    @Test
    fun roundTrip() {
        val notes = Notes("https://dav.example/notes", "bob", "pw2")
        val text = Credentials.build("https://dav.example/books", "ann", "secret", notes)
        assertEquals(Imported(Account("https://dav.example/books", "ann", "secret"), false), Credentials.read(text))
        assertEquals(notes, Credentials.readNotes(text))
        val noNotes = Credentials.build("https://dav.example/books", "ann", "secret", Notes("", "", ""))
        // A notes account with all fields empty reads back as null.
        assertNull(Credentials.readNotes(noNotes))
    }

    @Test
    fun anotherAppsAccountIsAFallback() {
        val text = """{"format":"syvefen-credentials","apps":{"other.app":{"url":"https://d"}}}"""
        // Missing username and password come back as null, and true marks the fallback.
        assertEquals(Imported(Account("https://d", null, null), true), Credentials.read(text))
    }

    @Test(expected = Credentials.NotCredentials::class)
    fun notCredentials() {
        Credentials.read("""{"url": "https://dav.example"}""")
    }

    @Test(expected = Credentials.NothingForUs::class)
    fun nothingForUs() {
        // This document has only a notes url and no books account, so there is nothing for this
        // app.
        Credentials.read(Credentials.build("", "", "", Notes("https://dav.example/notes", "", "")))
    }
}
