package ro.pellenex.pelleNex;

/**
 * The build flavours; each has its own default server (see Preferences.getServerSource).
 */
public enum AppType {
    DEFAULT,
    TACHEX,
    OPTIMOTIVE,
    TACHOCONTROL
}
