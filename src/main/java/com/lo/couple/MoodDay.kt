package com.lo.couple

/** One day's mood keys for each side, or null where there is none. */
data class MoodDay(val day: String, val mine: String?, val partner: String?)
