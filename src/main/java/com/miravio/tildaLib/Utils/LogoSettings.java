/*
 * Holds public static settings that are not final, so any code can change them at run time.
 */
package com.miravio.tildaLib.Utils;

public class LogoSettings {

    public static long timeOfSee = 5000000;
    public static long peroiodOfSee = 20000000;
    public static String filename = "yt_watermark.png";

    public static int MaxWidth = 200;
    public static int MaxHeigth = 120;
}
