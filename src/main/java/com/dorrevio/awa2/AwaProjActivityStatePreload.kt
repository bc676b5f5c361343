/*
 * Serves as the thread body that runs the state-reading task. The patch thread's get() then waits
 * for this run and receives its result or its exception.
 */
package com.dorrevio.awa2

import java.util.concurrent.FutureTask

import org.json.JSONObject

// Runs the patch state preload task on the calling thread.
internal class AwaProjActivityStatePreload(private val statePreload: FutureTask<JSONObject>) : Function0<Unit> {
    /**
     * FutureTask.run does nothing if the task has already run or was cancelled.
     */
    override fun invoke() {
        statePreload.run()
    }
}
