package com.syvefen.readersbooks.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The credentials file that Settings exports and imports (readers-books-credentials.json):
 *
 *     {
 *       "format": "syvefen-credentials", "version": 1,
 *       "apps": { "com.syvefen.readersbooks": { "url": "…", "username": "…", "password": "…" } },
 *       "notes": { "url": "…", "username": "…", "password": "…" }
 *     }
 *
 * "apps" holds one library account per app; an app that finds none of its own falls back to
 * another app's account in the same file. "notes" is the notes account, shared by all. Blank
 * fields are left out, and a field that is missing keeps its current value on import.
 */
object Credentials {
    const val FORMAT = "syvefen-credentials"
    const val APP = "com.syvefen.readersbooks"

    /** A library account; a null part was not in the file. */
    data class Account(val url: String?, val username: String?, val password: String?)

    /** What [read] found: this app's account, or with [fromFallback] another app's. */
    data class Imported(val account: Account?, val fromFallback: Boolean)

    data class Notes(val url: String, val username: String, val password: String)

    /** The text is not a credentials file. */
    class NotCredentials(message: String? = null) : Exception(message)

    /** A credentials file without any library account this app could use. */
    class NothingForUs : Exception()

    fun build(url: String, username: String, password: String, notes: Notes): String =
        buildJsonObject {
            put("format", FORMAT)
            put("version", 1)
            putJsonObject("apps") { put(APP, account(url, username, password)) }
            if (notes.url.isNotBlank() || notes.username.isNotBlank() || notes.password.isNotEmpty()) {
                put("notes", account(notes.url, notes.username, notes.password))
            }
        }.toString()

    /** @throws NotCredentials if the text is not a credentials file; @throws NothingForUs. */
    fun read(text: String): Imported {
        val apps = parse(text)["apps"] as? JsonObject ?: throw NothingForUs()
        accountOf(apps[APP])?.let { return Imported(it, fromFallback = false) }
        val other = apps.entries.firstNotNullOfOrNull { (app, value) -> if (app == APP) null else accountOf(value) }
        return Imported(other ?: throw NothingForUs(), fromFallback = true)
    }

    /** The notes account in the file, or null when it has none with a folder. */
    fun readNotes(text: String): Notes? {
        val notes = parse(text)["notes"] as? JsonObject ?: return null
        val url = notes.field("url")?.takeIf { it.isNotBlank() } ?: return null
        return Notes(url, notes.field("username").orEmpty(), notes.field("password").orEmpty())
    }

    private fun account(url: String, username: String, password: String) = buildJsonObject {
        if (url.isNotBlank()) put("url", url.trim())
        if (username.isNotBlank()) put("username", username.trim())
        if (password.isNotEmpty()) put("password", password)
    }

    private fun accountOf(element: JsonElement?): Account? {
        val o = element as? JsonObject ?: return null
        return Account(o.field("url"), o.field("username"), o.field("password"))
            .takeIf { it.url != null || it.username != null || it.password != null }
    }

    private fun JsonObject.field(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun parse(text: String): JsonObject {
        val root = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject
            ?: throw NotCredentials("not a JSON object")
        if ((root["format"] as? JsonPrimitive)?.contentOrNull != FORMAT) throw NotCredentials("no $FORMAT format")
        return root
    }
}
