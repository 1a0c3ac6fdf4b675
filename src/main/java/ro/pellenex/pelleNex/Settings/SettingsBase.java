/*
 * Declares an empty abstract class with no members or behavior of its own.
 */
package ro.pellenex.pelleNex.Settings;

public abstract class SettingsBase {}
