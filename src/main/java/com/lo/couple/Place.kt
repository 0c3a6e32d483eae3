/*
 * Describes a named place by its id, coordinates and a radius.
 */
package com.lo.couple

data class Place(val id: Long, val name: String, val lat: Double, val lon: Double, val radius: Double)
