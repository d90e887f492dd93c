/*
 * Launches the app without signing in, against the shared StoreServer, and prints the texts on
 * screen. It then draws the window, at the size AppTest's qualifiers give, into a PNG at
 * target/start.png. Native graphics mode is what makes the bitmap hold real pixels.
 */
package ru.jalnerio.store

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the app in its host here, from its manifest, against the store stand-in.
 * Saves a picture of the screen to target/start.png. Left out of the normal test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = launch().get()
        println("screen: ${activity.texts()}")
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/start.png")
    }
}
