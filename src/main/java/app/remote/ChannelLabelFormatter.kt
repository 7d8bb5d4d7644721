package app.remote

/** Callback handed a value: the discovered hosts list (LanScanJob) or the search text (TextChangeForwarder). */
fun interface ChannelLabelFormatter {
    fun invoke(value: Any?)
}
