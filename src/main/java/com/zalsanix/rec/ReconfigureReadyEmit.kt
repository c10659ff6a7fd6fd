/*
 * Runnable that tells the recorder's callback it is ready; callback exceptions are only logged.
 */
package com.zalsanix.rec

class ReconfigureReadyEmit(private val recorder: SliceRecorder) : Runnable {
    override fun run() {
        runCatching { recorder.callback?.onReady() }
            .onFailure { App.logError("emit", it) }
    }
}
