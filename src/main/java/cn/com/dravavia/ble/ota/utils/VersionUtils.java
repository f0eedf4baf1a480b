/*
 * Converts firmware version strings such as "V1.2.3_0005" to a packed int and back. The main, sub
 * and mid parts take the bits from 25, 18 and 11 upward, and the minor takes the low 11 bits.
 */
package cn.com.dravavia.ble.ota.utils;

import java.util.regex.Pattern;

public class VersionUtils {

    /**
     * Example: "V1.2.3_0005" splits into main 1, sub 2, mid 3 and minor 5. That gives 33554432 +
     * 524288 + 6144 + 5 = 34084869. A null string returns 0. Integer.parseInt throws
     * NumberFormatException if a part has no digits, or if the sub or mid part contains
     * non-digits.
     */
    public static int strVersionToIntVersion(String version) {
        if (version == null) return 0;
        String[] split = version.split("_");
        String major = split[0];
        String minor = split.length > 1 ? split[1] : "0";
        String[] versions =  major.split("\\.");
        int mainV = versions.length > 0 ? Integer.parseInt(Pattern.compile("[^0-9]").matcher(versions[0]).replaceAll("")) : 0;
        int subV = versions.length > 1 ? Integer.parseInt(versions[1]) : 0;
        int midV = versions.length > 2 ? Integer.parseInt(versions[2]) : 0;
        // Non-digits are stripped from the minor part before parsing, and the 0x7ff mask then
        // keeps only its low 11 bits.
        int minorV = Integer.parseInt(Pattern.compile("[^0-9]").matcher(minor).replaceAll("")) & 0x7ff;
        return ( (mainV << 25) + (subV << 18) + (midV << 11) + minorV);
    }

    /**
     * This reverses the packing by shifting each field down and masking it, so 34084869 yields
     * "1.2.3_0005".
     */
    public static String intVersionToStrVersion(int version) {
        int mainV = (version >> 25) & 0x7F;
        int subV = (version >> 18) & 0x7F;
        int midV = (version >> 11) & 0x7F;
        // For a value to round-trip, the first three parts must stay below 128 and the minor below
        // 2048. The minor is padded to four digits.
        int minorV = version & 0x07ff;
        return String.format("%d", mainV) + "." + String.format("%d", subV) + "." + String.format("%d", midV)
                + "_" + String.format("%04d", minorV);
    }

}
