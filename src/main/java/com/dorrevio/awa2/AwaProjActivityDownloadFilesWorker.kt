/*
 * Pulls patch files from a shared queue, downloads each through the activity, then records hashed
 * non-staged files in a shared JSON state and saves it. The queue, atomic counters and failure
 * slot are shared, so the first stored exception stops every worker before its next file.
 */
package com.dorrevio.awa2

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

internal class AwaProjActivityDownloadFilesWorker(
    private val failure: AtomicReference<Exception?>,
    private val queue: ConcurrentLinkedQueue<AwaProjActivity.PatchFile>,
    private val active: AtomicInteger,
    private val activity: AwaProjActivity,
    private val assetDir: File,
    private val doneBytes: AtomicLong,
    private val state: JSONObject,
    private val finished: AtomicInteger,
) : Function0<Unit> {
    override fun invoke() {
        while (failure.get() == null) {
            val f = queue.poll() ?: break
            active.incrementAndGet()
            try {
                activity.downloadWithRetry(f, assetDir, doneBytes, failure)
                // Locking on state serializes edits and saves among workers sharing it.
                synchronized(state) {
                    val dest = File(assetDir, f.relPath)
                    // Staged or unhashed files get no entry, yet the state is still saved.
                    if (!f.stage && (f.md5.length > 0 || f.sha256.length > 0)) {
                        val entry = JSONObject()
                            .put("size", dest.length())
                            .put("mtime", dest.lastModified())
                        if (f.md5.length > 0) entry.put("md5", f.md5)
                        if (f.sha256.length > 0) entry.put("sha256", f.sha256)
                        state.put(f.relPath, entry)
                    }
                    activity.savePatchState(assetDir, state)
                }
                finished.incrementAndGet()
            } catch (ex: Exception) {
                // Keeps only the first exception; later ones are dropped.
                failure.compareAndSet(null, ex)
            } finally {
                // Runs even on failure, so active counts only files in progress.
                active.decrementAndGet()
            }
        }
    }
}
