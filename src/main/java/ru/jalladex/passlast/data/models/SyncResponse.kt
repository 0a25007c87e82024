/*
 * Serializable sync response: absent fields decode to 0 or empty lists, and rejected entries stay
 * untyped JSON.
 */
package ru.jalladex.passlast.data.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SyncResponse(
    val cursor: Long = 0L,
    val items: List<RemoteItem> = emptyList(),
    val rejected: List<JsonElement> = emptyList()
)
