/*
 * Holds one day's photo state: my value, partner's value, and a partner-sent flag.
 */
package com.lo.couple

data class DailyPhoto(val mine: Long?, val partnerSent: Boolean, val partner: Long?)
