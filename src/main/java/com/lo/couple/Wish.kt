/*
 * Holds one wish: an id, its text and whether it is done.
 */
package com.lo.couple

data class Wish(val id: Long, val text: String, val done: Boolean)
