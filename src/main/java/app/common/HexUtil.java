/*
 * Parses a hex string into bytes, two digits per byte.
 */
package app.common;

public class HexUtil {

    public static byte[] hexToBytes(String hexStr) {
        if (hexStr.length() % 2 != 0) {
            // Odd length gets one leading zero: "abc" becomes "0abc", giving 0x0a and 0xbc.
            hexStr = "0" + hexStr;
        }
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            int startIndex = i*2;
            bytes[i] = (byte) Integer.parseInt(hexStr.substring(startIndex, startIndex + 2), 16);
        }
        return bytes;
    }
}
