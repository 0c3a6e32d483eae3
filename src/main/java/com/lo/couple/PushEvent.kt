/*
 * Models one event with an id, a kind string, two optional strings and a time.
 */
package com.lo.couple

data class PushEvent(val id: Long, val kind: String, val a: String?, val b: String?, val at: Long)
