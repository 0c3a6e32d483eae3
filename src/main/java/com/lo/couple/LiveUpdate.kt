package com.lo.couple

/** The live-sync snapshot with its version. */
data class LiveUpdate(
    val version: Long,
    val snapshot: Snapshot?,
    val canvas: CanvasData?
)
