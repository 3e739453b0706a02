/*
 * Writes a text to a document URI the caller supplies, keeps a copy in a "credentials" folder
 * under the app cache, and later offers that copy to other apps through a chooser; it can also
 * read text back from a URI. Every save first empties the cache folder, so at most the last
 * successful save can be shared. share looks the copy up by the same name and quietly does nothing
 * if it is not there.
 */
package com.syvefen.readersbooks.data

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException

object CredentialsShare {
    private fun dir(context: Context) = File(context.cacheDir, "credentials")

    fun cleanUp(context: Context) {
        dir(context).listFiles()?.forEach { it.delete() }
    }

    fun save(context: Context, uri: Uri, name: String, text: String): Boolean {
        // Clearing first means a failed save also leaves nothing behind for share.
        cleanUp(context)
        val saved = runCatching {
            // Mode "wt" truncates, so a shorter text does not leave the tail of an older one.
            context.contentResolver.openOutputStream(uri, "wt")!!.use { out ->
                out.write(text.toByteArray())
            }
        }.isSuccess
        // Keep a copy in the cache so it can be handed to share() later.
        if (saved) File(dir(context).apply { mkdirs() }, name).writeText(text)
        return saved
    }

    fun share(context: Context, name: String, mime: String, chooserTitle: String) {
        val file = File(dir(context), name)
        if (!file.exists()) return
        // The authority is the package name plus ".credentials", so a FileProvider must be
        // declared under that authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.credentials", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The ClipData carries the URI as well, so the read grant also reaches the app that gets
        // the intent.
        send.clipData = ClipData.newRawUri(name, uri)
        context.startActivity(Intent.createChooser(send, chooserTitle)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    @Throws(FileNotFoundException::class)
    fun readText(context: Context, uri: Uri): String =
        context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
}
