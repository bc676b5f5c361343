/*
 * Launches the patcher in Robolectric against a real patch server, logging status changes and the
 * final game directory. The test helper calls run to launch the activity with a given URL, supply
 * a surface and drive the main looper until patching ends.
 */
package com.dorrevio.awa2

import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start, playing Android's part: mvn -B test -Dtest=Launch -DpatchUrl=URL
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun launch() {
        // The URL comes from the patchUrl system property, with a localhost default.
        run(System.getProperty("patchUrl", "http://localhost:8000/"))
    }

    companion object {
        // Gives the game a surface, then runs the looper until the overlay is gone or the update failed.
        fun run(patchUrl: String): AwaProjActivity {
            val a = Robolectric.buildActivity(AwaProjActivity::class.java, Intent().putExtra("patchUrl", patchUrl)).setup().get()
            val fake = shadowOf(a.rootContainer.getChildAt(0) as SurfaceView).fakeSurfaceHolder
            // Delegates everything to Robolectric's fake holder except getSurface, which returns a
            // Surface backed by a SurfaceTexture, so the native calls receive an actual Surface.
            val holder = object : SurfaceHolder by fake { override fun getSurface() = Surface(SurfaceTexture(0)) }
            fake.callbacks.forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, 1, 1280, 720) }
            var shown = ""
            // Runs at most 600 rounds, each of 100 ms of looper idling plus a 100 ms sleep.
            for (i in 1..600) {
                // Runs the posted UI frames, including the reveal runnable's 500 ms reposts.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                val line = "${a.statusText.text} | ${a.timeText.text}"
                // Prints a line only when the status or time text has changed.
                if (line != shown) println(line)
                shown = line
                if (a.overlay.visibility == View.GONE || line.startsWith("Update failed")) break
                // Gives the patch threads real time to work between looper runs.
                Thread.sleep(100)
            }
            File(a.filesDir, "game").walk().forEach(::println)
            return a
        }
    }
}
