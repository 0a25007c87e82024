/*
 * Holds an item's id, blob, revision, deletion flag, change sequence and update time.
 */
package ru.jalladex.passlast.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields but id have defaults, so JSON missing those keys still decodes.
 */
@Serializable
data class RemoteItem(
    val id: String,
    val blob: String = "",
    val rev: Int = 0,
    val deleted: Boolean = false,
    @SerialName("change_seq") val changeSeq: Long = 0L,
    @SerialName("updated_at") val updatedAt: String = "",
)
