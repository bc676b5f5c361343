/*
 * Runs a game-asset patcher in front of a native game. onCreate builds the layout, with the game's
 * SurfaceView under a white overlay of status text, progress bar and time text, and then starts
 * one background patch thread. That thread fetches manifest.json from patchUrl and takes the saved
 * patch state, which a second thread reads at the same time. It picks the outdated files by first
 * comparing cached size, mtime and hashes and then hashing the doubtful files on four workers. It
 * downloads the picked files on four more workers, moves staged files into place and then waits
 * for the game to be ready. The progress loops run on the patch thread and post UI frames through
 * runOnUiThread every 100 ms. The state JSONObject, stateChanged and milestones are shared across
 * these threads.
 */
package com.dorrevio.awa2

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.*
import android.widget.*
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.*
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

import org.json.JSONObject

// The launcher's one screen: a patcher overlay over the native game's SurfaceView. It brings the
// game's files up to date from the patch server, then hides the overlay once the game is ready.
class AwaProjActivity : Activity() {
    /**
     * One manifest entry. size is the byte count the manifest declares. md5 and sha256 may be
     * empty, because they are read with optString. A file with stage set is downloaded under
     * .staged and only moved into place by installStaged.
     */
    class PatchFile(val relPath: String, val size: Long, val md5: String, val sha256: String, val stage: Boolean)

    /**
     * Set by the hash workers and by stale-key pruning. It is read once after the check to decide
     * whether patch_state.json is rewritten before downloading.
     */
    val stateChanged = AtomicBoolean()
    lateinit var rootContainer: FrameLayout
    lateinit var overlay: LinearLayout
    lateinit var statusText: TextView
    lateinit var progressBar: ProgressBar
    lateinit var timeText: TextView
    /**
     * Read from the intent on every access. It is used as a plain prefix, so it must end with "/":
     * "manifest.json" and the relative paths are appended to it directly.
     */
    val patchUrl get() = intent.getStringExtra("patchUrl") ?: "http://localhost:8000/"
    /**
     * Written on the patch thread and read on the UI thread by showDownloadProgress. It stays
     * empty until the manifest has loaded.
     */
    var milestones = listOf<PatcherMilestone>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildPatcherUI()
        startPatcherFlow()
    }

    /**
     * The SurfaceView is added first, so it lies beneath the overlay in the FrameLayout. The tests
     * depend on child 0 being the SurfaceView.
     */
    fun buildPatcherUI() {
        val surfaceView = SurfaceView(this)
        surfaceView.holder.addCallback(AwaProjActivitySurfaceCallback())
        statusText = TextView(this)
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        timeText = TextView(this)
        overlay = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        overlay.setBackgroundColor(Color.WHITE)
        for (v in listOf(statusText, progressBar, timeText)) overlay.addView(v)
        rootContainer = FrameLayout(this)
        rootContainer.addView(surfaceView)
        rootContainer.addView(overlay)
        setContentView(rootContainer)
    }

    fun hidePatcherOverlay() {
        overlay.visibility = View.GONE
    }

    /**
     * The deadline is fixed at 10 s after this call. The runnable then polls on the UI thread
     * until the game is ready or that time has passed.
     */
    fun revealGameWhenReady() = runOnUiThread(AwaProjActivityRevealGameWhenReady(System.currentTimeMillis() + 10000, this))

    fun startPatcherFlow() {
        val assetDir = File(filesDir, "game")
        // A missing state file yields an empty object. The task runs on its own thread, so the
        // file read overlaps the manifest download. statePreload.get() later blocks until the read
        // is done, and a parse error surfaces there inside an ExecutionException.
        val statePreload = FutureTask { JSONObject(File(assetDir, "patch_state.json").takeIf { it.exists() }?.readText() ?: "{}") }
        thread(block = AwaProjActivityStatePreload(statePreload))
        // Every step below runs on this one thread. Any exception stops the flow, shows "Update
        // failed" and leaves the overlay visible.
        thread {
            try {
                val manifest = JSONObject(URL(patchUrl + "manifest.json").readText())
                milestones = loadMilestones(manifest)
                val list = manifest.getJSONArray("files")
                val files = List(list.length()) {
                    val o = list.getJSONObject(it)
                    // Only "path" is required. A missing size, hash or stage field becomes 0, ""
                    // or false.
                    PatchFile(o.getString("path"), o.optLong("size"), o.optString("md5"), o.optString("sha256"), o.optBoolean("stage"))
                }
                val state = statePreload.get()
                val needed = findOutdatedFilesV2(files, assetDir, state)
                // The state is written only when the check changed it. The write happens before
                // any download starts.
                if (stateChanged.get()) savePatchState(assetDir, state)
                downloadFiles(needed, assetDir, state)
                installStaged(needed, assetDir)
                revealGameWhenReady()
            } catch (e: Exception) {
                runOnUiThread { statusText.text = "Update failed: $e" }
            }
        }
    }

    /**
     * A missing "milestones" array gives an empty list. list!! is only reached when the length is
     * above 0, so list is then non-null. The tests expect the 40% milestone to come before the 70%
     * one after sorting.
     */
    fun loadMilestones(manifest: JSONObject): List<PatcherMilestone> {
        val list = manifest.optJSONArray("milestones")
        val all = List(list?.length() ?: 0) { list!!.getJSONObject(it) }
        return all.map { PatcherMilestone(it.getInt("percent"), it.getString("text")) }.sortedWith(AwaProjActivityLoadMilestonesComparator())
    }

    /**
     * Each "/"-separated segment is encoded on its own, so the slashes survive. For example,
     * "data/a b.bin" becomes "data/a%20b.bin".
     */
    fun fileUrl(relPath: String) = patchUrl + relPath.split("/").joinToString("/", transform = AwaProjActivityFileUrlSegment)

    /**
     * Reads the file block by block, so a large file is never held whole in memory. The result is
     * lowercase hex, and algorithm is any MessageDigest name, such as "SHA-256" or "MD5".
     */
    fun hashFile(file: File, algorithm: String = "SHA-256"): String {
        val digest = MessageDigest.getInstance(algorithm)
        file.forEachBlock { buf, n -> digest.update(buf, 0, n) }
        return digest.digest().joinToString("", transform = AwaProjActivityHex)
    }

    /**
     * mkdirs is needed because the game directory may not exist yet on a first run.
     */
    fun savePatchState(assetDir: File, state: JSONObject) {
        assetDir.mkdirs()
        File(assetDir, "patch_state.json").writeText(state.toString())
    }

    /**
     * Sorts each file three ways. A missing local file is needed without hashing. A cache entry
     * whose size and mtime match the local file, whose sha256 equals the manifest's, and whose md5
     * is empty or equal, is skipped. Any other file is hashed by the workers.
     */
    fun findOutdatedFilesV2(files: List<PatchFile>, assetDir: File, state: JSONObject): List<PatchFile> {
        val needed = ArrayList<PatchFile>()
        val toHash = ArrayList<Pair<PatchFile, File>>()
        for (f in files) {
            val local = File(assetDir, f.relPath)
            val e = state.optJSONObject(f.relPath) ?: JSONObject()
            if (!local.exists()) needed.add(f)
            else if (e.optLong("size") != local.length() || e.optLong("mtime") != local.lastModified() ||
                !e.optString("sha256").equals(f.sha256, ignoreCase = true) || e.optString("md5") !in listOf("", f.md5)) toHash.add(f to local)
        }
        // Largest first, so the longest hashes are taken off the queue first.
        toHash.sortWith(AwaProjActivityFindOutdatedFilesV2ToHashComparator())
        val queue = ConcurrentLinkedQueue(toHash)
        val checked = AtomicInteger()
        // Four threads drain the same queue, and each one ends when poll returns null.
        val workers = List(4) { thread(block = AwaProjActivityFindOutdatedFilesV2Worker(queue, this, state, checked, needed)) }
        val tick = Ref.LongRef()
        val localStartMs = System.currentTimeMillis()
        // running is sampled before checked is read. The pass after the last worker exits
        // therefore shows the final count.
        do {
            val running = workers.any { it.isAlive }
            val current = checked.get()
            // t is the fraction hashed so far. If toHash is empty, 0/0 gives NaN, and (t *
            // 10).toInt() turns that into 0.
            val t = current.toDouble() / toHash.size
            // Extrapolates from the elapsed time. For example, 2 s spent at t = 0.25 puts the
            // finish at start + 8 s.
            val estFinishMs = if (current > 0) localStartMs + ((System.currentTimeMillis() - localStartMs) / t).toLong() else 0
            // Checking fills only the first 10% of the bar, from t * 10 capped at 10. Downloads
            // fill 10 to 100.
            runOnUiThread(AwaProjActivityShowCheckProgress(this, tick, localStartMs, t, estFinishMs, current, (t * 10).toInt(), 10))
            Thread.sleep(100)
        } while (running)
        // Keys the manifest no longer lists are collected into a list before any is removed, so
        // the key iterator is never changed while it is being walked.
        val stale = state.keys().asSequence().filter(AwaProjActivityFindOutdatedFilesV2StaleKey(files.mapTo(HashSet()) { it.relPath })).toList()
        for (k in stale) state.remove(k)
        if (stale.isNotEmpty()) stateChanged.set(true)
        return needed.sortedWith(AwaProjActivityFindOutdatedFilesV2NeededComparator())
    }

    /**
     * Uses the same polling scheme as the check. The first worker error is kept in failure and
     * rethrown only after all workers have stopped.
     */
    fun downloadFiles(needed: List<PatchFile>, assetDir: File, state: JSONObject) {
        val failure = AtomicReference<Exception?>()
        val queue = ConcurrentLinkedQueue(needed)
        val active = AtomicInteger()
        val finished = AtomicInteger()
        val doneBytes = AtomicLong()
        val workers = List(4) { thread(block = AwaProjActivityDownloadFilesWorker(failure, queue, active, this, assetDir, doneBytes, state, finished)) }
        val totalBytes = needed.sumOf { it.size }
        val loopStartMs = System.currentTimeMillis()
        do {
            val running = workers.any { it.isAlive }
            val now = System.currentTimeMillis()
            val done = doneBytes.get()
            // Extrapolates from bytes. For example, 25 of 100 bytes in 3 s puts the finish at
            // start + 12 s.
            val estFinishMs = if (done > 0) loopStartMs + (now - loopStartMs) * totalBytes / done else 0
            // Maps each milestone's percent to a time, with 10% at the loop start and 100% at the
            // estimated end. For example, with an estimate of 10 s, 55% maps to start + 5 s. The
            // Int in each pair is the milestone's index.
            val mapped = if (done > 0) milestones.mapIndexed { i, m -> loopStartMs + (estFinishMs - loopStartMs) * (m.percent - 10) / 90 to i } else listOf()
            // A winddown of 0.05 holds the bar at 95% at most until every file has finished.
            runOnUiThread(AwaProjActivityShowDownloadProgress(this, loopStartMs, estFinishMs, 0.05, now, finished.get(), mapped, needed.size))
            Thread.sleep(100)
        } while (running)
        failure.get()?.let { throw it }
        val now = System.currentTimeMillis()
        runOnUiThread(AwaProjActivityShowTimes(this, loopStartMs, now, now))
    }

    /**
     * A staged file is written under .staged/ with the same relative path. The bytes of a failed
     * attempt are subtracted from doneBytes, so a retry is not counted twice. Only IOException is
     * retried, and any other exception propagates at once.
     */
    fun downloadWithRetry(f: PatchFile, assetDir: File, doneBytes: AtomicLong, failure: AtomicReference<Exception?>) {
        val dest = File(if (f.stage) File(assetDir, ".staged") else assetDir, f.relPath)
        dest.parentFile.mkdirs()
        var last: Exception? = null
        for (attempt in 1..3) {
            // Stops retrying once another worker has recorded a failure.
            if (failure.get() != null) break
            var got = 0L
            try {
                URL(fileUrl(f.relPath)).openStream().use { input ->
                    dest.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        var n = input.read(buf)
                        while (n >= 0) {
                            out.write(buf, 0, n)
                            got += n
                            doneBytes.addAndGet(n.toLong())
                            n = input.read(buf)
                        }
                    }
                }
                // Checks every hash the manifest gives. A mismatch is raised as an IOException, so
                // it is retried like a network error.
                for ((algorithm, want) in listOf("SHA-256" to f.sha256, "MD5" to f.md5))
                    if (want.isNotEmpty() && !hashFile(dest, algorithm).equals(want, ignoreCase = true)) throw IOException("Hash mismatch: " + f.relPath)
                return
            } catch (e: IOException) {
                doneBytes.addAndGet(-got)
                last = e
            }
        }
        // last is null only when the loop broke before any attempt failed, and in that case the
        // shared failure is non-null.
        throw last ?: failure.get()!!
    }

    fun installStaged(needed: List<PatchFile>, assetDir: File) {
        // Files under lib/json/ are installed last, and all others go by path. For example,
        // "Z.bin" comes before "lib/json/x.json". A failed rename stops the install with an
        // exception.
        for (f in needed.filter { it.stage }.sortedWith(compareBy(AwaProjActivityInstallStagedJsonSortKey, AwaProjActivityInstallStagedPathSortKey))) {
            val dest = File(assetDir, f.relPath)
            dest.parentFile.mkdirs()
            if (!File(assetDir, ".staged/" + f.relPath).renameTo(dest)) throw IOException("Cannot install " + f.relPath)
        }
    }

    /**
     * Example: with t = 0.5, current = 3, a target of 15 and a cap of 10, the bar shows 10 and the
     * status reads "Checking files: 3 (50%)". The trailing dots cycle from 0 to 3 as tick
     * advances.
     */
    fun showCheckProgress(tick: Ref.LongRef, localStartMs: Long, effectiveDoneT: Double, estFinishMs: Long, current: Int, targetPercent: Int, verifyPctCap: Int) {
        progressBar.progress = minOf(targetPercent, verifyPctCap)
        statusText.text = "Checking files: $current (${(effectiveDoneT * 100).toInt()}%)" + ".".repeat((tick.element++ % 4).toInt())
        showTimes(localStartMs, estFinishMs, System.currentTimeMillis())
    }

    fun showDownloadProgress(loopStartMs: Long, estFinishMs: Long, winddown: Double, currentMs: Long, idx: Int, mapped: List<Pair<Long, Int>>, total: Int) {
        val share = (currentMs - loopStartMs).toDouble() / (estFinishMs - loopStartMs)
        // Example: with start 0, estimate 10000 and now 5000, share is 0.5 and the bar shows 10 +
        // 45 = 55. At 12000, share is clamped to 0.95, which gives 10 + 85 = 95. Only idx == total
        // gives 100.
        val percent = if (idx == total) 100 else 10 + (90 * share.coerceIn(0.0, 1 - winddown)).toInt()
        progressBar.progress = percent
        // Shows the last milestone whose mapped time has passed. When none has passed, the file
        // count is shown instead.
        val reached = mapped.lastOrNull { it.first <= currentMs }
        statusText.text = (if (reached != null) milestones[reached.second].text else "Downloading: $idx of $total") + " $percent%"
        showTimes(loopStartMs, estFinishMs, currentMs)
    }

    /**
     * Seconds are truncated, and the time left never goes below 0. For example, start 0, end 10000
     * and now 12000 give "12 s, 0 s left".
     */
    fun showTimes(startMs: Long, endMs: Long, nowMs: Long) {
        timeText.text = "${(nowMs - startMs) / 1000} s, ${maxOf(0, (endMs - nowMs) / 1000)} s left"
    }

    companion object {
        init {
            // Runs when AwaProjActivity is initialized, so the native library is loaded before any
            // external method can be called.
            System.loadLibrary("awa2")
        }

        @JvmField @Volatile var sGameReady = false

        /**
         * These native entry points are called from AwaProjActivitySurfaceCallback as the surface
         * is created, resized and destroyed.
         */
        @JvmStatic external fun nativeSetSurface(surface: Surface)

        @JvmStatic external fun nativeSetSurfaceSize(width: Int, height: Int)

        @JvmStatic external fun nativeSurfaceDestroyed()
    }
}
