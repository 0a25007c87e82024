/*
 * Serializable holder of one required token, encoded under the key refresh_token.
 */
package ru.jalladex.passlast.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    @SerialName("refresh_token") val refreshToken: String,
)
