package app.remote

/** Fin de un intento de `/stream`, con el código y el motivo del cierre. */
class StreamCloseException(message: String?, val closeCode: Int?, val detail: String?) : Exception(message)
