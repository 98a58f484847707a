/*
 * The start command (see README): runs the app under Robolectric against the stubs, prints the
 * texts on its screen and writes a picture of it to target/start-screen.png. Named so that
 * Surefire runs it only when asked: mvn -B test -Dtest=StartApp
 */
package com.welbemex.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AppRunner().use { app ->
            app.launch()
            app.settle(2_000)
            println("TNL VPN is running against the stub backend at https://backend-one.example (127.0.0.1:443).")
            println("Screen texts:")
            app.texts().forEach { println("  $it") }
            val view = app.activity!!.get().window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen picture: ${file.absolutePath}")
        }
    }
}
