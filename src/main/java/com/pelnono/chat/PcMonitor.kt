package com.pelnono.chat

/** Machine stats of a PC; any of them may be missing. */
data class PcMonitor(
    val gpuName: String? = null,
    val gpuUtil: Double? = null,
    val vramUsed: Double? = null,
    val vramTotal: Double? = null,
    val unified: Boolean = false,
    val ramUsed: Double? = null,
    val ramTotal: Double? = null,
    val temp: Double? = null,
    val power: Double? = null,
    val powerLimit: Double? = null,
    val fan: Double? = null,
    val diskUsed: Double? = null,
    val diskTotal: Double? = null,
    val os: String? = null,
    val cpuName: String? = null,
    val ramKind: String? = null,
)
