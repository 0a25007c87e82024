/*
 * Serializable record whose id, rev, change_seq and updated_at fields fall back to empty or zero
 * when missing from input.
 */
package ru.jalladex.passlast.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PutResponse(
    val id: String = "",
    val rev: Int = 0,
    @SerialName("change_seq") val changeSeq: Long = 0,
    @SerialName("updated_at") val updatedAt: String = "",
)
