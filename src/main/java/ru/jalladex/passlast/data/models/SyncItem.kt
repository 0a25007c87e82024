/*
 * Pairs an id with an optional blob and deletion flag, both null unless set.
 */
package ru.jalladex.passlast.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SyncItem(
    val id: String,
    val blob: String? = null,
    val deleted: Boolean? = null,
)
