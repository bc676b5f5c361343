/*
 * Hashes queued local files with SHA-256 and records each result under its relPath, together with
 * the file's size and mtime, so the next check can skip unchanged files. A file that cannot be
 * read loses its state entry and counts as needed. needed is a plain ArrayList, so it is added to
 * only inside the same lock as state. checked feeds the progress loop, and stateChanged is set for
 * every file taken off the queue.
 */
package com.dorrevio.awa2

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

/**
 * Several workers may drain one queue; needed and state are shared and are only changed under the
 * state lock.
 */
internal class AwaProjActivityFindOutdatedFilesV2Worker(
    private val queue: ConcurrentLinkedQueue<Pair<AwaProjActivity.PatchFile, File>>,
    private val activity: AwaProjActivity,
    private val state: JSONObject,
    private val checked: AtomicInteger,
    private val needed: ArrayList<AwaProjActivity.PatchFile>,
) : Function0<Unit> {
    override fun invoke() {
        while (true) {
            val (f, localFile) = queue.poll() ?: break
            var sha = ""
            try {
                // An IOException leaves sha empty, which is the same as no hash.
                sha = activity.hashFile(localFile)
            } catch (e: IOException) {}
            synchronized(state) {
                if (sha.length > 0) {
                    state.put(
                        f.relPath,
                        JSONObject()
                            .put("sha256", sha)
                            .put("size", localFile.length())
                            .put("mtime", localFile.lastModified())
                    )
                } else {
                    state.remove(f.relPath)
                }
                // The comparison ignores case; an empty sha differs from any non-empty expected
                // hash, so that file is needed.
                if (!sha.equals(f.sha256, ignoreCase = true)) {
                    needed.add(f)
                }
            }
            activity.stateChanged.set(true)
            // Incremented after the lock is released, so the progress count includes only files
            // whose results are already recorded.
            checked.incrementAndGet()
        }
    }
}
