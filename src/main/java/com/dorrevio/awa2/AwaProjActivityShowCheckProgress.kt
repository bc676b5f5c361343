/*
 * Holds one verification frame, built on the checking thread and run on the UI thread. tick is the
 * only shared, mutable value, so the dots keep advancing from one frame to the next.
 */
package com.dorrevio.awa2

import kotlin.jvm.internal.Ref

/**
 * Runnable that keeps these values and passes them unchanged to showCheckProgress on every run.
 */
class AwaProjActivityShowCheckProgress(
    private val activity: AwaProjActivity,
    private val tick: Ref.LongRef,
    private val localStartMs: Long,
    private val effectiveDoneT: Double,
    private val estFinishMs: Long,
    private val current: Int,
    private val targetPercent: Int,
    private val verifyPctCap: Int,
) : Runnable {
    override fun run() = activity.showCheckProgress(tick, localStartMs, effectiveDoneT, estFinishMs, current, targetPercent, verifyPctCap)
}
