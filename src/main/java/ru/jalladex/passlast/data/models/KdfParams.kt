package ru.jalladex.passlast.data.models

import kotlinx.serialization.Serializable

/**
 * Key-derivation parameters the server keeps for the account; an absent key decodes as 600000.
 */
@Serializable
data class KdfParams(
    val iterations: Int = 600000,
)
