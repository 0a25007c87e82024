/*
 * Serializable sync request holding a since value, default 0, and items, default empty.
 */
package ru.jalladex.passlast.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SyncRequest(
    val since: Long = 0L,
    val items: List<SyncItem> = emptyList()
)
