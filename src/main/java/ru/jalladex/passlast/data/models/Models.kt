/*
 * Shared VaultItemData instance built only from its constructor defaults.
 */
package ru.jalladex.passlast.data.models

val EmptyItemData = VaultItemData()
