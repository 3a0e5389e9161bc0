package ru.belvevia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.KratStub

/**
 * The app's start (not a test; README: `mvn -q test -Dtest=Launch`): MainActivity under
 * Robolectric, its host, against the backend replacement in stubs/ (or the one `-Dapi.base=`
 * names). What the window shows is saved to target/screens/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Launch {
    @Test fun start() {
        if (System.getProperty("api.base").isNullOrBlank()) System.setProperty("api.base", KratStub.start(0).base)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/screens/start.png").apply { parentFile.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("The screen is in " + out.absolutePath)
            }
        }
    }
}
