/*
 * Runnable that reports a failed parameter switch to the callback with a fixed prefix before the
 * exception message; callback exceptions are only logged.
 */
package com.zalsanix.rec

class ReconfigureErrorEmit(
    private val recorder: SliceRecorder,
    private val e: Throwable
) : Runnable {
    override fun run() {
        runCatching { recorder.callback?.onError("切换参数失败：" + e.message) }
            .onFailure { App.logError("emit", it) }
    }
}
