package app.host.server

import com.brivaza.app.host.HostAccessibilityService

/** Activa o desactiva la ejecución de input remoto en este teléfono. */
fun setRemoteActive(active: Boolean) {
    HostAccessibilityService.remoteActive = active
}
