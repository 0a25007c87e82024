package ru.jalladex.passlast.data.storage

import kotlinx.serialization.Serializable

/** An item blob kept in the local mirror. */
@Serializable
data class CachedItem(
    val id: String,
    val blob: String,
    val rev: Int = 0,
    val changeSeq: Long = 0,
    val updatedAt: String = "",
)
