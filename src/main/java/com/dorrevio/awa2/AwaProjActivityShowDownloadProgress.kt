/*
 * Carries one download frame from the polling thread to the UI thread. Time, counts and milestone
 * times are all sampled in the same poll, so the frame is consistent.
 */
package com.dorrevio.awa2

/**
 * The fields are fixed at construction; each run passes them to showDownloadProgress.
 */
class AwaProjActivityShowDownloadProgress(
    private val activity: AwaProjActivity,
    private val loopStartMs: Long,
    private val estFinishMs: Long,
    private val winddown: Double,
    private val currentMs: Long,
    private val idx: Int,
    private val mapped: List<Pair<Long, Int>>,
    private val total: Int,
) : Runnable {
    override fun run() = activity.showDownloadProgress(loopStartMs, estFinishMs, winddown, currentMs, idx, mapped, total)
}
