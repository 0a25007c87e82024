/*
 * Serializable request body that wraps one string under the JSON key blob.
 */
package ru.jalladex.passlast.data.models

import kotlinx.serialization.Serializable

@Serializable
data class PutRequest(
    val blob: String,
)
