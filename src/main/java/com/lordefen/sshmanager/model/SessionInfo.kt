/*
 * Immutable record of one session's name, state, last-seen text and optional last action.
 */
package com.lordefen.sshmanager.model

data class SessionInfo(
    val name: String,
    val state: String,
    val lastSeen: String,
    val lastAction: String?,
)
