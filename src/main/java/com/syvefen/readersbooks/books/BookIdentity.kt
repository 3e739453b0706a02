/*
 * Derives two identity keys for a book file and compares library entries by them. The first is a
 * SHA-256 content hash. The second, for EPUBs only, is the package identifier found by following
 * container.xml to the OPF. Every read, parse or lookup failure collapses to an empty string
 * rather than an exception. Callers can therefore store the result directly and let same ignore
 * it.
 */
package com.syvefen.readersbooks.books

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Tells whether two library entries are the same book, by file hash or by EPUB
 * package identifier. Empty values mean "unknown", never a mismatch.
 */
object BookIdentity {

    /** SHA-256 of the file's bytes as lower-case hex; empty when the file can't be read. */
    fun fingerprint(file: File): String = runCatching {
        val sha = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            // Streams the file in 64 KiB chunks so a large book is never held whole in memory.
            while (true) {
                val n = input.read(buffer)
                // read returns -1 at end of stream.
                if (n < 0) break
                sha.update(buffer, 0, n)
            }
        }
        // Each byte becomes two hex digits, so a successful result is always 64 characters.
        sha.digest().joinToString("") { "%02x".format(it) }
    }.getOrDefault("")

    /** The EPUB's package identifier, found via container.xml and the OPF; empty for
     *  other formats or when it can't be resolved. */
    fun epubId(file: File, format: BookFormat): String {
        if (format != BookFormat.EPUB) return ""
        // The returns inside the lambdas leave epubId directly, and use still closes the zip. A
        // missing or non-zip file falls through runCatching to an empty id.
        return runCatching {
            ZipFile(file).use { zip ->
                val containerXml = zip.getEntry("META-INF/container.xml")
                    ?.let { entry -> zip.getInputStream(entry).use { it.readBytes().decodeToString() } }
                    ?: return ""
                // Only a double-quoted full-path is matched, and the first one found is used.
                val opfPath = Quotes.double(containerXml)
                    ?.let { Regex("full-path=\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
                    ?: return ""
                // The OPF path is looked up as an entry name exactly as written, relative to the
                // archive root.
                val opf = zip.getEntry(opfPath)
                    ?.let { entry -> zip.getInputStream(entry).use { it.readBytes().decodeToString() } }
                    ?.let { Quotes.double(it) }
                    ?: return ""
                packageId(opf)
            }
        }.getOrDefault("")
    }

    /** The `<dc:identifier>` whose id is named by the `<package>` element's
     *  `unique-identifier`; empty when absent. */
    fun packageId(opf: String): String {
        // The optional prefix lets a namespaced tag such as opf:package match; only the first
        // package tag is read.
        val packageTag = Regex("<(?:\\w+:)?package\\b[^>]*>", RegexOption.IGNORE_CASE)
            .find(opf)?.value ?: return ""
        // Example: unique-identifier="uid" gives keyId uid, which then selects the dc:identifier
        // with id="uid".
        val keyId = Regex("unique-identifier\\s*=\\s*[\"']([^\"']+)[\"']")
            .find(packageTag)?.groupValues?.get(1) ?: return ""
        // keyId is escaped so its characters match literally. An identifier whose content holds a
        // child tag fails [^<]* and yields empty.
        return Regex(
            "<dc:identifier\\b[^>]*\\bid\\s*=\\s*[\"']${Regex.escape(keyId)}[\"'][^>]*>([^<]*)</dc:identifier>",
            RegexOption.IGNORE_CASE,
        ).find(opf)?.groupValues?.get(1)?.trim().orEmpty()
    }

    /** Same book when the non-empty fingerprints match, or the non-empty book ids and
     *  the titles match. */
    fun same(a: Entry, b: Entry): Boolean =
        (a.fingerprint.isNotEmpty() && a.fingerprint == b.fingerprint) ||
            (a.bookId.isNotEmpty() && a.bookId == b.bookId && a.title == b.title)
}
