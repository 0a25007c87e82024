/*
 * Wraps sync-API failures in one exception type that carries an HTTP status, a machine error code
 * and a Russian user-facing message. The companion factories cover three sources: a failed
 * connection, a locally detected lost session, and a server error reply. Callers can branch on
 * isAuthError instead of checking status codes themselves.
 */
package ru.jalladex.passlast.data.api

/**
 * Normalized sync-API failure. [code] is the machine error code (e.g. "token_expired"),
 * [httpStatus] the HTTP status (0 for network failures), [message] a human-readable
 * Russian message.
 */
class ApiException(
    val httpStatus: Int,
    val code: String,
    override val message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /**
     * Both 401 and 403 count as auth errors, while network failures with status 0 never do.
     */
    val isAuthError: Boolean get() = httpStatus == 401 || httpStatus == 403

    companion object {

        /**
         * Status 0 means no HTTP response arrived, and the original cause is passed on to
         * Exception.
         */
        fun network(cause: Throwable? = null): ApiException =
            ApiException(0, "network_error", "Нет соединения с сервером. Проверьте адрес API и сеть.", cause)

        /**
         * This is built without any server reply, but it uses status 401 so that isAuthError is
         * true.
         */
        fun sessionExpired(): ApiException =
            ApiException(401, "unauthorized", "Сессия истекла. Войдите снова")

        /** Maps a server error code to a Russian message, falling back by HTTP status. */
        fun fromServer(httpStatus: Int, code: String, serverMessage: String): ApiException {
            // The code takes priority over the status, so a 404 with code "conflict" still gets
            // the conflict message.
            val message: String = when (code) {
                "token_expired", "unauthorized" -> "Сессия истекла. Войдите снова"
                "email_taken" -> "Этот email уже зарегистрирован"
                "invalid_credentials" -> "Неверный email или мастер-пароль"
                "invalid_token" -> "Сессия истекла. Войдите снова"
                "rate_limited" -> "Слишком много попыток. Попробуйте позже"
                "invalid_email" -> "Некорректный email"
                "invalid_auth_key" -> "Некорректный ключ аутентификации"
                "conflict" -> "Конфликт версий: запись изменена на другом устройстве"
                "not_found" -> "Запись не найдена на сервере"
                "payload_too_large" -> "Слишком большой объём данных"
                else -> when (httpStatus) {
                    401 -> "Сессия истекла. Войдите снова"
                    403 -> "Доступ запрещён"
                    404 -> "Не найдено на сервере"
                    409 -> "Конфликт данных на сервере"
                    429 -> "Слишком много запросов. Попробуйте позже"
                    in 500..599 -> "Ошибка сервера ($httpStatus). Попробуйте позже"
                    else -> serverMessage.ifBlank { "Ошибка сервера ($httpStatus)" }
                }
            }
            // The server's message is used only in the final fallback: for example, status 400
            // with an unknown code and message "bad" gives "bad", while a blank message gives
            // "Ошибка сервера (400)".
            return ApiException(httpStatus, code, message)
        }
    }
}
