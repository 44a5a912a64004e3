/*
 * Builds this device library's version label by joining its name and version with a hyphen.
 */
package cn.torbenia.SJJ1310.devices;

public class VERSION {
    private static final String NAME = "TassHsmLib-SJJ1310";
    private static final String VERSION = "1.1.0";
    public static final String VALUE = NAME + "-" + VERSION;
}
