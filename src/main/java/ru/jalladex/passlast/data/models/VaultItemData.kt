package ru.jalladex.passlast.data.models

import kotlinx.serialization.Serializable

/**
 * The plaintext of one vault item, encrypted as JSON into its blob. Every field defaults to empty,
 * so absent keys decode.
 */
@Serializable
data class VaultItemData(
    val name: String = "",
    val url: String = "",
    val username: String = "",
    val password: String = "",
    val notes: String = "",
    val totp: String = "",
)
