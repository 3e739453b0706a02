package com.syvefen.readersbooks.remote

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/**
 * A WebDAV server for tests: Debian's rclone serving [root] on a free port of 127.0.0.1 with Basic
 * auth. Start it in a test's setup and [close] it in the teardown.
 */
class DavServer(
    val root: File = Files.createTempDirectory("dav").toFile(),
    val user: String = "reader",
    val password: String = "secret",
) : AutoCloseable {
    val port: Int = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
    val url: String = "http://127.0.0.1:$port/"
    private val process: Process = ProcessBuilder(
        "rclone", "serve", "webdav", root.path, "--addr", "127.0.0.1:$port",
        "--user", user, "--pass", password, "--config", "/dev/null", "--log-level", "ERROR",
        // Files the tests change on disk show at once.
        "--dir-cache-time", "0s",
    ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        val until = System.currentTimeMillis() + 15_000
        while (true) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break
            check(process.isAlive) { "rclone exited with ${process.exitValue()}" }
            check(System.currentTimeMillis() < until) { "rclone did not start on $port" }
            Thread.sleep(50)
        }
    }

    /** Write [bytes] at [path] under the served folder and give the file. */
    fun put(path: String, bytes: ByteArray = path.toByteArray(), modified: Long = 0): File =
        File(root, path).also {
            it.parentFile.mkdirs()
            it.writeBytes(bytes)
            if (modified > 0) it.setLastModified(modified)
        }

    fun file(path: String) = File(root, path)

    override fun close() {
        process.destroy()
        if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly()
        root.deleteRecursively()
    }
}
