/*
 * Checks the first screen after launch. The model has loaded five archives, two home cards and the
 * stub's account URL, and the user is a guest on the browse tab. The window's decor view is then
 * drawn into a bitmap and written to disk as a PNG.
 */
package chat.casestudies.android

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The start: MainActivity on the browse tab's archive home, filled from the stub; also the README's start command. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTestBase() {
    @Test fun startShowsArchiveHomeAndWritesScreenshot() {
        waitUntil { model.archives.size == 5 && model.homeCards.size == 2 && model.accountUrl == stub.url }
        assertEquals("evidence-preview", model.chatMode)
        assertNull(model.userId)
        assertEquals("browse", model.tab)
        waitFor(model.homeCards.first().title)
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread. With native graphics mode the bitmap holds real pixels.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File("target/screenshot.png").absoluteFile.also { it.parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: ${file.path}")
    }
}
