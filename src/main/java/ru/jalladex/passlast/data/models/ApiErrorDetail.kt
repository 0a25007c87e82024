/*
 * Serializable error detail, where absent code or message fields decode as empty strings.
 */
package ru.jalladex.passlast.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorDetail(
    val code: String = "",
    val message: String = "",
)
