/*
 * Three alert tones; the declared order fixes each ordinal, WARNING first.
 */
package app.remote;

public enum AlertTone {
    WARNING,
    LIVE,
    EMBER
}
