/*
 * Runnable that tells the recorder's callback it is ready; callback exceptions are only logged.
 */
package com.zalsanix.rec

class ReconfigureReadyEmit(private val outer: SliceRecorder) : Runnable {
    override fun run() {
        runCatching { outer.callback?.onReady() }
            .onFailure { App.logError("emit", it) }
    }
}
