package app.remote

/** The host-side emitter switches of a node: quality intent, audio, video and remote control. */
data class EmitterControls(
    @JvmField val qualityIntent: String,
    @JvmField val audioEnabled: Boolean,
    @JvmField val videoEnabled: Boolean,
    @JvmField val remoteControlEnabled: Boolean,
)
