/*
 * Immutable event record; message, option count and selection default to null when omitted.
 */
package com.lordefen.sshmanager.model

data class WatcherEvent(
    val type: String,
    val session: String,
    val timestamp: String,
    val message: String? = null,
    val optionsCount: Int? = null,
    val selected: Int? = null,
)
