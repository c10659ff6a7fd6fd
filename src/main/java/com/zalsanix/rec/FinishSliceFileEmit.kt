/*
 * Runnable that passes a finished slice file to the recorder's callback, if one is set; any
 * callback exception is logged, not rethrown.
 */
package com.zalsanix.rec

import java.io.File

class FinishSliceFileEmit(
    private val outer: SliceRecorder,
    private val file: File,
    private val endMs: Long,
    private val size: Long
) : Runnable {
    override fun run() {
        runCatching {
            outer.callback?.onSlice(
                file,
                outer.seg + 1,
                outer.segStartEpochMs,
                endMs,
                size
            )
        }.onFailure { App.logError("emit", it) }
    }
}
