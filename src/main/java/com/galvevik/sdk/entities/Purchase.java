/*
 * Wraps one purchase line as JSON and reads it back either through named fields such as Title and
 * Price or through numeric tag keys. The Build factories write a JSONObject, one from separate
 * values and one from a tag-number map, and both return null when org.json rejects a value.
 * getTags lazily turns the JSON into a map from tag number to string, translating named fields and
 * the tax-code array into their tags. The getters prefer that map and fall back to the named JSON
 * fields. getTags and getTaxCodes call each other, and both cache their results in fields that
 * nothing here clears.
 */
package com.galvevik.sdk.entities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase extends AbstractEntity {
    /**
     * JSON field names written when a purchase is built from separate values rather than from
     * tags.
     */
    private static class Consts {
        private static final String Title = "Title";
        private static final String Price = "Price";
        private static final String Quantity = "Quantity";
        private static final String SKU = "SKU";
        private static final String TaxCode = "TaxCode";
        private static final String TitleAmount = "TitleAmount";
    }

    /**
     * Numeric tag keys. Every one except SKU is written into JSON as its decimal string, and
     * getTags keeps only positive keys, so SKU is stored under the named SKU field instead.
     */
    public static class Tags {
        public static final int Title = 1030;
        public static final int Price = 1079;
        public static final int Quantity = 1023;
        public static final int TitleAmount = 1043;
        public static final int VAT = 1199;
        public static final int SKU = -1000;
    }

    // tax code identifiers used in the TaxCode field
    public static class TaxCode {
        public static final String VAT_18 = "VAT1800";
        public static final String VAT_0 = "VAT0000";
        public static final String VAT_20 = "VAT2000";
        public static final String VAT_10 = "VAT1000";
        public static final String VAT_120 = "VAT2000_12000";
        public static final String VAT_110 = "VAT1000_11000";
        public static final String VAT_NA = "VATNA";
    }

    private static final long serialVersionUID = 3770918817467324675L;
    /**
     * Cache built by getTags on its first call; it is reset to null if parsing fails, so the next
     * call tries again.
     */
    private HashMap<Integer, String> mTags;
    /**
     * Cache built by getTaxCodes. An empty list is cached too, so an unknown VAT tag value is not
     * re-read.
     */
    private ArrayList<String> mTaxCodes;

    public Purchase(JSONObject json) {
        super(json);
    }

    public static Purchase Build(final String title, final double price,  final double quantity, final Double titleAmount, final List<String> taxCodes) {
        return Build(title, price, quantity, titleAmount, taxCodes, null);
    }

    public static Purchase Build(final String title, final double price, final double quantity, final Double titleAmount, final List<String> taxCodes, final String sku) {
        try {
            JSONObject json = new JSONObject();
            json.put(Consts.Title, title);
            json.put(Consts.Price, price);
            json.put(Consts.Quantity, quantity);
            // SKU and TitleAmount are optional and are left out of the JSON when null, so
            // getTitleAmount later returns null for a missing amount.
            if (sku != null) json.put(Consts.SKU, sku);
            if (titleAmount != null) json.put(Consts.TitleAmount, titleAmount);
            json.put(Consts.TaxCode, new JSONArray(taxCodes));
            return new Purchase(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Purchase Build(Map<Integer, Object> tags) throws IllegalArgumentException {
        if (tags != null) {
            try {
                JSONObject json = new JSONObject();
                for (Map.Entry<Integer, Object> entry : tags.entrySet()) {
                    // The SKU tag goes to the named SKU field, because getTags drops tag keys that
                    // are not positive.
                    if (entry.getKey() == Tags.SKU) {
                        json.put(Consts.SKU, (String) entry.getValue());
                    } else {
                        // Other tags are keyed by their decimal string, e.g. Tags.Title becomes
                        // "1030", which getTags later parses back to the integer.
                        String key = entry.getKey().toString();
                        Object tagValue = entry.getValue();
                        // Only String, Integer and Double values are accepted. Any other class,
                        // including a null value, aborts the whole build with
                        // IllegalArgumentException rather than returning null.
                        if (tagValue instanceof String) json.put(key, (String) tagValue);
                        else if (tagValue instanceof Integer) json.put(key, ((Integer) tagValue).intValue());
                        else if (tagValue instanceof Double) json.put(key, ((Double) tagValue).doubleValue());
                        else throw new IllegalArgumentException("invalid tag class");
                    }
                }
                return new Purchase(json);
            } catch (JSONException e) {
                return null;
            }
        } else return null;
    }

    public String getTitle() {
        // The tag map wins over the named field. The fallback is reached only when no Title tag
        // was found or getTags returned null.
        if (getTags() != null && getTags().containsKey(Tags.Title)) {
            try {
                return getTags().get(Tags.Title);
            } catch (Exception e) {
                return "";
            }
        } else return getString(Consts.Title, "");
    }

    public double getPrice() {
        if (getTags() != null && getTags().containsKey(Tags.Price)) {
            try {
                // Tag values are strings, so the price is parsed; a value that is not a number
                // yields 0 instead of an exception.
                return Double.parseDouble(getTags().get(Tags.Price));
            } catch (Exception e) {
                return 0;
            }
        } else return getDouble(Consts.Price, 0);
    }

    public double getQuantity() {
        // Same lookup order and 0 fallback as getPrice.
        if (getTags() != null && getTags().containsKey(Tags.Quantity)) {
            try {
                return Double.parseDouble(getTags().get(Tags.Quantity));
            } catch (Exception e) {
                return 0;
            }
        } else return getDouble(Consts.Quantity, 0);
    }

    /**
     * Returns null rather than 0 when no amount is present or parsing fails, so callers can tell a
     * missing amount from zero.
     */
    public Double getTitleAmount() {
        try {
            if (getTags() != null && getTags().containsKey(Tags.TitleAmount))
                return Double.parseDouble(getTags().get(Tags.TitleAmount));
            else if (getJSON().has(Consts.TitleAmount) && !getJSON().isNull(Consts.TitleAmount))
                return getJSON().getDouble(Consts.TitleAmount);
        } catch (Exception e) {
        }
        return null;
    }

    public List<String> getTaxCodes() {
        if (mTaxCodes == null) {
            // A VAT tag is used only when the JSON itself has the "1199" key. A VAT tag that
            // getTags derived from the TaxCode array fails this test, so that case reads the array
            // below instead.
            if (getTags() != null && getTags().containsKey(Tags.VAT) && getJSON().has(String.valueOf(Tags.VAT))) {
                mTaxCodes = new ArrayList<>(1);
                // Maps the tag value to a single code, e.g. a VAT value of "2" gives [VAT_10]. A
                // value outside 1 to 6 leaves an empty list cached.
                switch (Integer.parseInt(getTags().get(Tags.VAT))) {
                    case 1: {
                        // Value 1 picks VAT_20 or VAT_18 by comparing the current calendar year
                        // with a fixed cutoff year. The result therefore depends on the clock at
                        // first computation and is then cached.
                        if (Calendar.getInstance().get(Calendar.YEAR) >= 2019)
                            mTaxCodes.add(TaxCode.VAT_20);
                        else mTaxCodes.add(TaxCode.VAT_18);
                        break;
                    }
                    case 2: mTaxCodes.add(TaxCode.VAT_10); break;
                    case 3: mTaxCodes.add(TaxCode.VAT_120); break;
                    case 4: mTaxCodes.add(TaxCode.VAT_110); break;
                    case 5: mTaxCodes.add(TaxCode.VAT_0); break;
                    case 6: mTaxCodes.add(TaxCode.VAT_NA); break;
                }
            } else try {
                // Without a VAT tag the codes come straight from the TaxCode array. A missing
                // array throws and leaves the cache null, so the next call tries again.
                JSONArray codes = getJSON().getJSONArray(Consts.TaxCode);
                mTaxCodes = new ArrayList<>(codes.length());
                for (int i = 0; i < codes.length(); i++) mTaxCodes.add(codes.getString(i));
            } catch (JSONException e) {
                mTaxCodes = null;
            }
        }
        return mTaxCodes;
    }

    public String getSKU() {
        return getString(Consts.SKU, "");
    }

    /**
     * Builds the tag map once. Numeric JSON keys are taken as they are, named fields are
     * translated to their tag numbers, and keys with JSON null values or no known meaning are
     * dropped.
     */
    public HashMap<Integer, String> getTags() {
        if (mTags == null) {
            try {
                // The map is assigned before the loop so that getTaxCodes, called from inside it,
                // gets this partial map back from getTags instead of starting another build.
                mTags = new HashMap<>();
                Iterator<String> keys = getJSON().keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!getJSON().isNull(key)) {
                        int tagKey = 0;
                        try {
                            // Numeric keys, as written by Build(Map), become tags directly and
                            // overwrite any earlier entry. A numeric key therefore wins over its
                            // named counterpart whatever the iteration order.
                            tagKey = Integer.parseInt(key);
                        } catch (NumberFormatException e) {
                            // Names match case-insensitively and only fill a tag not yet present,
                            // e.g. "price" maps to Tags.Price unless a Price tag is already in the
                            // map.
                            if (key.equalsIgnoreCase(Consts.Title) && !mTags.containsKey(Tags.Title))
                                tagKey = Tags.Title;
                            else if (key.equalsIgnoreCase(Consts.Price) && !mTags.containsKey(Tags.Price))
                                tagKey = Tags.Price;
                            else if (key.equalsIgnoreCase(Consts.Quantity) && !mTags.containsKey(Tags.Quantity))
                                tagKey = Tags.Quantity;
                            else if (key.equalsIgnoreCase(Consts.TitleAmount) && !mTags.containsKey(Tags.TitleAmount))
                                tagKey = Tags.TitleAmount;
                            else if (key.equalsIgnoreCase(Consts.TaxCode) && !mTags.containsKey(Tags.VAT)) {
                                // The tax codes come from the TaxCode array here, because the
                                // partial map holds no VAT tag yet.
                                List<String> taxCodes = getTaxCodes();
                                if (taxCodes != null && taxCodes.size() > 0) {
                                    // support single tax code only
                                    for (String taxCode : taxCodes) {
                                        // Only the first code is used, since the break leaves the
                                        // loop after one pass. An unrecognised first code adds no
                                        // VAT tag at all.
                                        if (taxCode.equals(TaxCode.VAT_18) || taxCode.equals(TaxCode.VAT_20))
                                            tagKey = 1;
                                        else if (taxCode.equals(TaxCode.VAT_NA)) tagKey = 6;
                                        else if (taxCode.equals(TaxCode.VAT_10)) tagKey = 2;
                                        else if (taxCode.equals(TaxCode.VAT_120)) tagKey = 3;
                                        else if (taxCode.equals(TaxCode.VAT_110)) tagKey = 4;
                                        else if (taxCode.equals(TaxCode.VAT_0)) tagKey = 5;
                                        else tagKey = 0;
                                        if (tagKey > 0) mTags.put(Tags.VAT, String.valueOf(tagKey));
                                        break;
                                    }
                                }
                                // Skips the generic put below, which would otherwise store the
                                // array's text under tag key 1 to 6.
                                continue;
                            }
                        }
                        // tagKey stays 0 for unknown names, so such keys and the SKU field never
                        // enter the map.
                        if (tagKey > 0) mTags.put(tagKey, getJSON().getString(key));
                    }
                }
            } catch (JSONException e) {
                // A JSON error discards the partial map, and the getters then fall back to the
                // named fields.
                mTags = null;
            }
        }
        return mTags;
    }
}
