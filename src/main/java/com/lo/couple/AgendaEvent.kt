/*
 * Immutable agenda entry built by parseCouple; place is null when the server sends none.
 */
package com.lo.couple

data class AgendaEvent(val id: Long, val title: String, val at: Long, val place: String?)
