/*
 * Vault entry model where rev, changeSeq and broken default to 0, 0 and false.
 */
package ru.jalladex.passlast.data.models

data class VaultItem(
    val id: String,
    val data: VaultItemData,
    val rev: Int = 0,
    val changeSeq: Long = 0,
    val broken: Boolean = false
)
