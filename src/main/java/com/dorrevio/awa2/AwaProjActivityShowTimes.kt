/*
 * Used once after downloads end. Passing the same time as end and now makes the display read 0 s
 * left.
 */
package com.dorrevio.awa2

/**
 * Each run passes the construction-time startMs, endMs and nowMs to showTimes.
 */
class AwaProjActivityShowTimes(
    private val activity: AwaProjActivity,
    private val startMs: Long,
    private val endMs: Long,
    private val nowMs: Long,
) : Runnable {
    override fun run() = activity.showTimes(startMs, endMs, nowMs)
}
