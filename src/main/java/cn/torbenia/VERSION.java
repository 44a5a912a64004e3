/*
 * Builds the base library's version label from its name and version, joined by a hyphen.
 */
package cn.torbenia;

public class VERSION {
    private static final String NAME = "TassHsmBaseLib";
    private static final String VERSION = "1.3.7";
    public static final String VALUE = NAME + "-" + VERSION;
}
