package ru.jalladex.passlast.data

/**
 * Расшифрованная сессия в памяти процесса. Мастер-пароль не хранится;
 * [encKey] затирается вызовом [wipe].
 */
class Session(
    val userId: String,
    val email: String,
    val encKey: ByteArray,
    val vaultSalt: ByteArray,
    val iterations: Int,
) {
    /**
     * Zeroes encKey in place; every holder of this array sees zeros afterwards.
     */
    fun wipe() {
        encKey.fill(0)
    }
}
