/*
 * Groups own data with optional partner, couple and app-version data.
 */
package com.lo.couple

data class Snapshot(val me: Me, val partner: Partner?, val couple: Couple?, val app: AppVersion? = null)
