/*
 * Parses the text of a scanned QR code into query-style key/value pairs. Empty, outdated or
 * foreign codes are rejected with numbered errors. The remaining methods convert an IPv4 address
 * between a packed long, dotted decimal and a hex string.
 */
package com.baidu.imesceneinput.data;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class QrCodeParser {

    /**
     * Carries an error code and a user-facing message. The parser below uses 1 for an outdated
     * desktop client, 2 for an empty code and 3 for an unsupported code.
     */
    public static class QrCodeParserException extends Exception {
        private int mErrorCode;
        private String mErrorString;

        public QrCodeParserException(int errcode,
                                     String errstring) {
            mErrorCode = errcode;
            mErrorString = errstring;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        public void setErrorCode(int errorCode) {
            this.mErrorCode = errorCode;
        }

        public String getErrorString() {
            return mErrorString;
        }

        public void setErrorString(String errorString) {
            this.mErrorString = errorString;
        }

        @Override
        public String toString() {
            return String.format("error msg : %s , error code : %d", mErrorString, mErrorCode);
        }

    }

    /**
     * The checks test plain substrings in order, so "id" also matches inside a key such as
     * frompid. A null input throws NullPointerException at length() instead of the checked
     * exception.
     */
    public static HashMap<String, String> parseQrCode(String qrCodeData) throws QrCodeParserException {
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        String result = qrCodeData;
        if (result.length() == 0) {
            throw new QrCodeParserException(2, "二维码是空");
        }
        // A code that has id and lc but no "&pcname" is treated as coming from an outdated desktop
        // client and gets code 1.
        if (!result.contains("&pcname") && result.contains("id") && result.contains("lc")) {
            throw new QrCodeParserException(1, "电脑客户端版本太低，请更新");
        }
        if (!result.contains("id") || !result.contains("lc")) {
            throw new QrCodeParserException(3, "暂不支持第三方二维码");
        }

        try {
            // With no '?' in the text, indexOf returns -1, so substring keeps the whole string.
            int index = result.indexOf("?");
            String code = result.substring(index + 1);
            String[] results = code.split("&");

            for (String pair : results) {
                // A pair without '=' stores a null value. A value that itself contains '=' keeps
                // only the text up to the next '='. A repeated key overwrites the value but keeps
                // its first position in the LinkedHashMap.
                String[] keyValue = pair.split("=");
                if (keyValue.length == 1) {
                    params.put(keyValue[0], null);
                } else {
                    params.put(keyValue[0], keyValue[1]);
                }
            }
            // frompid becomes "-1" when it is absent or has no value.
            if (null == params.get("frompid"))
                params.put("frompid", "-1");

            return params;

        } catch (Exception e) {
            e.printStackTrace();
            throw new QrCodeParserException(3, "暂不支持第三方二维码");
        }
    }

    /**
     * The lowest byte comes first: 0x0100A8C0 gives 192.168.0.1.
     */
    public static String longToNumberIp(long ip) {

        return (ip & 0xff) + "."
                + ((ip >> 8) & 0xff) + "."
                + ((ip >> 16) & 0xff) + "."
                + (ip >> 24 & 0xff);
    }

    public static String numberIpToHexString(String numStr) {
        String hexIp = "";
        for (String part : numStr.split("\\.")) {
            part = Integer.toHexString(Integer.valueOf(part));
            hexIp = addZero(part) + hexIp;
        }
        return hexIp;

    }

    /**
     * Pads a single hex digit to two characters; longer strings are returned unchanged.
     */
    public static String addZero(String hex) {

        if (hex.length() < 2)
            return "0" + hex;

        return hex;

    }

}
