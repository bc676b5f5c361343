/*
 * Robolectric tests that serve a temporary directory from a local HTTP server on a random port.
 * Each test launches the activity against that server and checks the installed files,
 * patch_state.json, the requested URLs and the overlay text.
 */
package com.dorrevio.awa2

import android.view.SurfaceView
import android.view.View
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AwaProjActivityTest {
    /**
     * Each test instance gets its own server root and its own server.
     */
    val dir = Files.createTempDirectory("patch").toFile()
    val asked = ArrayList<String>()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            val f = File(dir, x.requestURI.path)
            // Records the raw, still-encoded path, so assertions can check how fileUrl encodes
            // segments.
            asked.add(x.requestURI.rawPath)
            // A missing file gets a 404, which makes openStream throw and so fails that download.
            x.sendResponseHeaders(if (f.isFile) 200 else 404, 0)
            x.responseBody.use { if (f.isFile) it.write(f.readBytes()) }
        }
        start()
    }
    val game = File(RuntimeEnvironment.getApplication().filesDir, "game")

    /**
     * The file's content is its own path, so the declared size is the path length. The hash goes
     * under the key "sha256" or "md5" to match alg.
     */
    fun file(path: String, alg: String, stage: Boolean = false): String {
        File(dir, path).apply { parentFile.mkdirs() }.writeText(path)
        val hex = MessageDigest.getInstance(alg).digest(path.toByteArray()).joinToString("") { "%02x".format(it) }
        return """{"path":"$path","size":${path.length},"${alg.lowercase().replace("-", "")}":"$hex","stage":$stage}"""
    }

    fun launch(manifest: String): AwaProjActivity {
        File(dir, "manifest.json").writeText(manifest)
        asked.clear()
        // Clears the request log, so each launch's assertions see only that launch's requests.
        return Launch.run("http://127.0.0.1:${server.address.port}/")
    }

    fun state() = JSONObject(File(game, "patch_state.json").readText())

    @Test fun surfaceGoesToTheGame() {
        val a = launch("""{"files":[]}""")
        assertEquals(listOf(true, View.GONE), listOf(AwaProjActivity.sGameReady, a.overlay.visibility))
        val view = a.rootContainer.getChildAt(0) as SurfaceView
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceDestroyed(view.holder) }
        assertEquals(false, AwaProjActivity.sGameReady)
    }

    @Test fun patchesThenOnlyWhatChanged() {
        // Seeds the state with "old", which the manifest does not list and so gets pruned, and
        // "#v", which is kept because it starts with "#".
        File(game, "patch_state.json").apply { parentFile.mkdirs() }.writeText("""{"old":{},"#v":1}""")
        val paths = listOf("data/a b.bin", "m.txt", "lib/json/x.json", "Z.bin")
        // The first path contains a space, to test URL encoding. The second has only an MD5. The
        // last two are staged, with one under lib/json/.
        val manifest = """{"files":${listOf(file(paths[0], "SHA-256"), file(paths[1], "MD5"), file(paths[2], "SHA-256", true), file(paths[3], "SHA-256", true))}}"""
        assertEquals(View.GONE, launch(manifest).overlay.visibility)
        assertEquals(paths, paths.map { File(game, it).readText() })
        assertEquals(listOf<File>(), File(game, ".staged").walk().filter { it.isFile }.toList())
        // Only "#v" and the two unstaged paths are expected in the state after the first launch.
        assertEquals(setOf("#v", paths[0], paths[1]), state().keys().asSequence().toSet())
        File(game, paths[0]).writeText("changed")
        launch(manifest)
        // After one file is changed locally, the second launch requests only the manifest and that
        // file, by its encoded name, and restores the file's content.
        assertEquals(listOf("/manifest.json", "/data/a%20b.bin", paths[0]), asked + File(game, paths[0]).readText())
    }

    @Test fun failureShowsAndKeepsFinishedFiles() {
        // "gone" is missing on the server, so its download fails after the retries. The file
        // listed first still completes and is kept in the state.
        val a = launch("""{"files":[${file("finished first", "SHA-256")},{"path":"gone","size":1}]}""")
        assertEquals(listOf(true, View.VISIBLE, true), listOf(a.statusText.text.startsWith("Update failed"), a.overlay.visibility, state().has("finished first")))
    }

    @Test fun framesShowProgress() {
        val a = launch("""{"files":[],"milestones":[{"percent":70,"text":"Late"},{"percent":40,"text":"Maps"}]}""")
        val now = System.currentTimeMillis()
        // The mapped times are given directly: 3333 for index 0 and 6666 for index 1.
        val mapped = listOf(3333L to 0, 6666L to 1)
        val frames = listOf(AwaProjActivityShowCheckProgress(a, Ref.LongRef(), now - 2500, 0.5, now + 2500, 3, 15, 10)) +
            listOf(1000L to 1, 5000L to 1, 12000L to 1, 12000L to 2).map { AwaProjActivityShowDownloadProgress(a, 0, 10000, 0.05, it.first, it.second, mapped, 2) }
        // Traces the frames: a check frame capped at 10; at 1000 ms, share 0.1 gives 19 with no
        // milestone reached; at 5000 ms, 55 shows "Maps"; at 12000 ms, the bar holds at 95; and
        // idx 2 of 2 gives 100.
        assertEquals(listOf("10 Checking files: 3 (50%)", "19 Downloading: 1 of 2 19%", "55 Maps 55%", "95 Late 95%", "100 Late 100%"),
            frames.map { it.run(); "${a.progressBar.progress} ${a.statusText.text}" })
        assertEquals("12 s, 0 s left", a.timeText.text)
    }
}
