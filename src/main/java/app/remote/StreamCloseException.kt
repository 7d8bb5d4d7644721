package app.remote

/** End of a `/stream` attempt, with the close code and reason. */
class StreamCloseException(message: String?, val closeCode: Int?, val detail: String?) : Exception(message)
