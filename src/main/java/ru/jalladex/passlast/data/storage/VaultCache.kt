/*
 * Serializable cache of vault items, tagged by email and numeric cursor.
 */
package ru.jalladex.passlast.data.storage

import kotlinx.serialization.Serializable

@Serializable
data class VaultCache(
    val email: String = "",
    val cursor: Long = 0L,
    val items: List<CachedItem> = emptyList(),
)
