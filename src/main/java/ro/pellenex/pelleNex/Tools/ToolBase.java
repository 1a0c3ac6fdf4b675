/*
 * Empty abstract base type that declares no fields or methods.
 */
package ro.pellenex.pelleNex.Tools;

public abstract class ToolBase {
}
