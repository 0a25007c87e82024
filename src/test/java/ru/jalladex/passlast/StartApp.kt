/*
 * Starts the SyncServer, points Prefs at it, and builds MainActivity under Robolectric's native
 * graphics mode. It then draws the window's decor view into a bitmap and writes it as a PNG,
 * stopping the server even when a step throws.
 */
package ru.jalladex.passlast

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.jalladex.passlast.data.storage.Prefs
import ru.jalladex.passlast.stubs.SyncServer

/**
 * The start, not part of the test run: Robolectric as the Android host launches MainActivity
 * against the sync server stand-in and saves the first screen as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = SyncServer().start()
        try {
            Prefs(ApplicationProvider.getApplicationContext()).baseUrl = server.baseUrl
            // setup() takes the activity through create, start and resume.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Runs the work pending on the main looper, so the first screen is composed and laid
            // out before it is drawn.
            shadowOf(Looper.getMainLooper()).idle()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and outputStream throws
            // FileNotFoundException if the target folder does not exist.
            val file = File("target/start.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Passlast started against ${server.baseUrl}; first screen: ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
