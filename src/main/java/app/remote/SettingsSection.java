/*
 * Lists the settings areas: network, sessions, policies and notifications.
 */
package app.remote;

public enum SettingsSection {
    NETWORK,
    SESSIONS,
    POLICIES,
    NOTIFICATIONS
}
