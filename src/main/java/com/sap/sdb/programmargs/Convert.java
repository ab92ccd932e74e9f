package com.sap.sdb.programmargs;

/**
 * Conversions for program arguments and stored values.
 */
public class Convert {

    private Convert() {
    }

    /**
     * Each byte becomes two lowercase hex digits, e.g. {0x0A, 0xFF} gives "0aff".
     */
    public static String bytesToHexStr(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Reverse of bytesToHexStr.
     */
    public static byte[] hexStrToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
