/*
 * Holds an id, a title and a selection flag, all private.
 */
package com.ralvenix.objects

data class SessionSettingsRes(
    private val id: String,
    private val title: String,
    private val isSelected: Boolean
)
