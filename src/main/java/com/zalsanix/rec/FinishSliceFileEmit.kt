/*
 * Runnable that passes a finished slice file to the recorder's callback, if one is set; any
 * callback exception is logged, not rethrown.
 */
package com.zalsanix.rec

import java.io.File

class FinishSliceFileEmit(
    private val recorder: SliceRecorder,
    private val file: File,
    private val endMs: Long,
    private val size: Long
) : Runnable {
    override fun run() {
        runCatching {
            recorder.callback?.onSlice(
                file,
                recorder.seg + 1,
                recorder.segStartEpochMs,
                endMs,
                size
            )
        }.onFailure { App.logError("emit", it) }
    }
}
