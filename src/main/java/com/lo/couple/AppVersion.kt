package com.lo.couple

/** Code et nom de version. */
data class AppVersion(val versionCode: Int, val versionName: String?)
