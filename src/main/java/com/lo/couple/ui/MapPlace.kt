/*
 * A named place on the map: a centre point and a radius in meters.
 */
package com.lo.couple.ui

data class MapPlace(val lat: Double, val lon: Double, val radiusMeters: Double, val name: String)
