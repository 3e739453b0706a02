/*
 * The README's start command, not a test of the suite (surefire leaves it out unless -Dtest names
 * it): starts the app in Robolectric the way Android does. Robolectric creates App from the
 * manifest; MainActivity is launched from the launcher, or with a VIEW intent for the book file
 * given as -Dbook=PATH. It then prints the text the screen shows and saves a screenshot as
 * target/screen.png.
 */
package com.syvefen.readersbooks

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val book = System.getProperty("book")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile }
        val intent = Intent(app, MainActivity::class.java).apply {
            if (book == null) {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
            } else {
                action = Intent.ACTION_VIEW
                data = Uri.fromFile(book)
            }
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // An import runs on the IO dispatcher; wait until the screen stops saying so.
            val importing = app.getString(R.string.importing)
            compose.waitUntil(20_000) { importing !in texts(compose.onRoot().fetchSemanticsNode()) }
            compose.waitForIdle()
            println("---- screen text ----")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
            val shot = File("target/screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("---- screenshot: ${shot.absolutePath} ----")
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }
}
