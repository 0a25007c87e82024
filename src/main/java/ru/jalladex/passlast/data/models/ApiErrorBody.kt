/*
 * Serializable error envelope, where a missing error field decodes to null.
 */
package ru.jalladex.passlast.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val error: ApiErrorDetail? = null,
)
