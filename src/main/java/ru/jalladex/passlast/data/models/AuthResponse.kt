package ru.jalladex.passlast.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer to register and login. Every field has a default, so absent keys decode; kdf stays null
 * then.
 */
@Serializable
data class AuthResponse(
    @SerialName("user_id") val userId: String = "",
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("refresh_token") val refreshToken: String = "",
    @SerialName("vault_salt") val vaultSalt: String = "",
    val kdf: KdfParams? = null,
)
