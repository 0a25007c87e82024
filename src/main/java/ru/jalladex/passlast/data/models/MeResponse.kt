/*
 * Decodes the account profile; every field has a default, so keys absent from the JSON give empty
 * strings and a null kdf.
 */
package ru.jalladex.passlast.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    @SerialName("user_id") val userId: String = "",
    val email: String = "",
    @SerialName("vault_salt") val vaultSalt: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val kdf: KdfParams? = null,
)
