package com.zalsanix.rec

// 录制参数
data class RecParams(
    val width: Int = 1920, val height: Int = 1080,
    val fps: Int = 30, val bitrate: Int = 3_000_000,
    val withAudio: Boolean = true,
    val sliceSec: Int = 2, val sliceMb: Int = 100,
    val rotationOffset: Int = 0
)
