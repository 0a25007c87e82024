/*
 * Serializable email and auth key, encoded under the JSON keys email and auth_key.
 */
package ru.jalladex.passlast.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    @SerialName("auth_key")
    val authKey: String,
)
