package app.remote;

/** Estado del stream de vídeo (RemoteDesktopClient.connectionState). */
public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
