/*
 * Registered on the game's SurfaceView in buildPatcherUI. It hands the surface to the native
 * library when it is created, the new size on every change, and notice when it is gone.
 */
package com.dorrevio.awa2

import android.view.SurfaceHolder

// Forwards the SurfaceHolder lifecycle to the native renderer.
class AwaProjActivitySurfaceCallback internal constructor() : SurfaceHolder.Callback {
    /**
     * The Surface is passed exactly as the holder returns it.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        AwaProjActivity.nativeSetSurface(holder.getSurface())
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Only the resize call catches UnsatisfiedLinkError, so an unlinked native size method is
        // logged instead of thrown.
        try {
            AwaProjActivity.nativeSetSurfaceSize(width, height)
        } catch (e: UnsatisfiedLinkError) {
            e.printStackTrace()
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The test expects sGameReady to be false after this call.
        AwaProjActivity.nativeSurfaceDestroyed()
    }
}
