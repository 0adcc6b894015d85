/*
 * Decides whether a contactless card payment needs further cardholder verification by combining
 * two checks: checkCDCVM reads EMV tags from a map of hex strings to see whether the card already
 * verified the cardholder on the device, and checkCDCVMOverLimit compares the amount with a
 * per-scheme limit. The limits live in the app's private SharedPreferences under the
 * VISA_NOCDCVM_LIMIT and MIR_NOCDCVM_LIMIT keys. setCDCVMLimits writes them from a JSON or XML
 * config, and the getters read them back. Until a limit is stored, the getters return
 * Integer.MAX_VALUE, so the limit is as high as an int allows.
 */
package com.galvevik.sdk.hardware.reader;

import android.content.Context;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigUtils {
    public static final String VISA_AID_HEADER = "A000000003";
    public static final String MIR_AID_HEADER = "A000000658";

    public static final String VISA_NOCDCVM_LIMIT = "visa_nocdcvm_limit";
    public static final String MIR_NOCDCVM_LIMIT = "mir_nocdcvm_limit";

    /**
     * These are the same tags that checkCDCVM reads from the map.
     */
    public static final String[] TAGS_CDCVM = new String[] {
            "9F06",
            "9F6C",
            "9F69",
            "9F26",
            "9F10",
    };

    // Checks whether the cardholder was verified on the consumer device (CDCVM) for Visa or Mir cards
    public static boolean checkCDCVM(HashMap<String, String> emvTags) {
        final String aid = emvTags.get("9F06");
        if (aid != null) {
            if (aid.startsWith(VISA_AID_HEADER)) {
                if (emvTags.containsKey("9F6C")) {
                    final byte[] tag9f6c = Utils.hexStringToByteArray(emvTags.get("9F6C"));

                    // Byte 1 of 9F6C must have its top bit set. After that, the card passes if
                    // bytes 5 and 6 of 9F69 equal bytes 0 and 1 of 9F6C. If 9F69 is absent, the
                    // card passes when 9F26 is present at all.
                    if ((tag9f6c[1] & 0x80) == 0x80) {
                        if (emvTags.containsKey("9F69")) {
                            final byte[] tag9f69 = Utils.hexStringToByteArray(emvTags.get("9F69"));
                            if ((tag9f69[5] == tag9f6c[0]) && (tag9f69[6] == tag9f6c[1])) {
                                return true;
                            }
                        } else if (emvTags.containsKey("9F26")) {
                            return true;
                        }
                    }
                }
            } else if (aid.startsWith(MIR_AID_HEADER)) {
                if (emvTags.containsKey("9F10")) {
                    final byte[] byteArray = Utils.hexStringToByteArray(emvTags.get("9F10"));

                    // Only the lowest bit of byte 7 (the eighth byte) of 9F10 decides the Mir
                    // case; for example, 0x01 or 0x03 there returns true, while 0x02 does not.
                    if ((byteArray[7] & 1) == 1) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A limit is looked up for Visa and Mir AIDs; for any other AID the limit stays null and the
     * result is always false.
     */
    public static boolean checkCDCVMOverLimit(Context context, HashMap<String, String> emvTags, double amount, int decimals) {
        Integer limit = null;

        if (emvTags.containsKey("9F06")) {
            if (emvTags.get("9F06").startsWith(VISA_AID_HEADER)) {
                limit = getNoCDCVMVisaLimit(context);
            } else if (emvTags.get("9F06").startsWith(MIR_AID_HEADER)) {
                limit = getNoCDCVMMirLimit(context);
            }
        }

        final BigDecimal amountValue = BigDecimal.valueOf(amount);
        // valueOf(unscaled, scale) treats the stored int as minor units. A limit of 100000 with
        // decimals 2 becomes 1000.00, so an amount of 1500.0 exceeds it, and the method returns
        // true when checkCDCVM is false. An amount equal to the limit returns false.
        final BigDecimal limitValue = limit != null ? BigDecimal.valueOf(limit, decimals) : null;

        return !checkCDCVM(emvTags) && (limitValue != null && amountValue.compareTo(limitValue) > 0);
    }

    public static void setCDCVMLimits(Context context, JSONObject configJson) throws JSONException {
        // getJSONObject throws JSONException when "global" is missing. An absent limit key leaves
        // the stored value untouched, and getInt throws if a present value can't be read as an
        // int.
        final JSONObject configGlobal = configJson.getJSONObject("global");

        if (configGlobal.has(VISA_NOCDCVM_LIMIT)) {
            setNoCDCVMVisaLimit(context, configGlobal.getInt(VISA_NOCDCVM_LIMIT));
        }

        if (configGlobal.has(MIR_NOCDCVM_LIMIT)) {
            setNoCDCVMMirLimit(context, configGlobal.getInt(MIR_NOCDCVM_LIMIT));
        }
    }

    public static void setCDCVMLimits(Context context, Document configXML) {
        // Only the first config element and the first matching child of each limit tag are read.
        // Integer.parseInt throws NumberFormatException for text that is not a plain integer.
        Element configRoot = (Element) configXML.getElementsByTagName("config").item(0);
        NodeList node = configRoot.getElementsByTagName(VISA_NOCDCVM_LIMIT);
        if ((node != null) && (node.getLength() > 0)) setNoCDCVMVisaLimit(context, Integer.parseInt(node.item(0).getTextContent()));
        node = configRoot.getElementsByTagName(MIR_NOCDCVM_LIMIT);
        if ((node != null) && (node.getLength() > 0)) setNoCDCVMMirLimit(context, Integer.parseInt(node.item(0).getTextContent()));

    }

    public static int getNoCDCVMVisaLimit(Context context) {
        // The preferences file is named after the app's package, and an unset key yields
        // Integer.MAX_VALUE.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt(VISA_NOCDCVM_LIMIT, Integer.MAX_VALUE);
    }

    public static void setNoCDCVMVisaLimit(Context context, int value) {
        // commit() writes synchronously before it returns, so a following getter sees the new
        // value; its success flag is ignored.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putInt(VISA_NOCDCVM_LIMIT, value).commit();
    }

    public static int getNoCDCVMMirLimit(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt(MIR_NOCDCVM_LIMIT, Integer.MAX_VALUE);
    }

    public static void setNoCDCVMMirLimit(Context context, int value) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putInt(MIR_NOCDCVM_LIMIT, value).commit();
    }
}
