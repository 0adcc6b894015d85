/*
 * Holds the tags from one parse, keyed by tag number, and lets callers look up one tag or take
 * them all.
 */
package com.galvevik.sdk.hardware.reader.tlv;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class BerTLVParseResult {

    private final SparseArray<BerTLVTag> result;

    public BerTLVParseResult(SparseArray<BerTLVTag> result) {
        this.result = result;
    }

    /**
     * Returns null both when there is no map and when the tag is absent.
     */
    public BerTLVTag find(int nTag) {
        if (result == null)
            return null;
        return result.get(nTag);
    }

    /**
     * Returns null, not an empty list, when there is no map; otherwise tags come out in ascending
     * tag order, since SparseArray keeps its keys sorted.
     */
    public List<BerTLVTag> getAll() {
        List<BerTLVTag> listTLV = null;

        if (result != null) {
            listTLV = new ArrayList<>(result.size());
            for (int i = 0; i < result.size(); i++) {
                listTLV.add(result.valueAt(i));
            }
        }

        return listTLV;
    }
}
