/*
 * The first check is posted through runOnUiThread, and each later check is reposted through
 * rootContainer.postDelayed. Every check therefore runs on the UI thread, where the overlay may be
 * changed.
 */
package com.dorrevio.awa2

// Re-checks every 500 ms until the game is ready or the deadline has passed,
// then hides the patcher overlay.
class AwaProjActivityRevealGameWhenReady internal constructor(private val deadline: Long, private val activity: AwaProjActivity) : Runnable {
    /**
     * The deadline bounds the polling: the overlay is hidden even if the game never reports ready.
     */
    override fun run() {
        if (AwaProjActivity.sGameReady || System.currentTimeMillis() >= deadline) activity.hidePatcherOverlay()
        else activity.rootContainer.postDelayed(this, 500)
    }
}
