package ru.jalladex.passlast.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent tokens decode as empty strings, which the caller treats as missing.
 */
@Serializable
data class RefreshResponse(
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("refresh_token") val refreshToken: String = "",
)
