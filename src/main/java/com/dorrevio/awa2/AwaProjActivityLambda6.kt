package com.dorrevio.awa2

/**
 * Each run passes the construction-time startMs, endMs and nowMs to lambdaBody6.
 */
class AwaProjActivityLambda6(
    private val activity: AwaProjActivity,
    private val startMs: Long,
    private val endMs: Long,
    private val nowMs: Long,
) : Runnable {
    override fun run() = activity.lambdaBody6(startMs, endMs, nowMs)
}
