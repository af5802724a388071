/*
 * Answers sticker-set questions through static methods backed by a lazily built singleton. Its
 * constructor fills two static collections: the free set IDs and a promotion URL per set.
 * Availability combines the free list with a purchased list read from preferences, and the user's
 * own sets come from another preference.
 */
package com.lorvitec.core.tool;

import android.content.res.Resources;

import com.lorvitec.core.Helper;

import java.util.ArrayList;
import java.util.HashMap;

public class StickerManager {

    private static StickerManager INSTANCE = null;

    private static HashMap<String, String> stickerSetPromotionUrlDict;
    private static ArrayList<String> freeStickerSets;

    private StickerManager() {
        freeStickerSets = new ArrayList<>();
        freeStickerSets.add("duwa");
        freeStickerSets.add("boson");

        stickerSetPromotionUrlDict = new HashMap<>();
        stickerSetPromotionUrlDict.put("duwa", "fb://profile/100000000000001");
        stickerSetPromotionUrlDict.put("boson", "fb://profile/100000000000002");
    }

    /**
     * The first call creates the object, and its constructor fills the static fields the getters
     * read.
     */
    private static StickerManager instance() {
        if(INSTANCE == null)
            INSTANCE = new StickerManager();

        return INSTANCE;
    }


    public static String getStickerPromotionUrl(String stickerSetID) {
        // Called only for its side effect, since the static map is null until the constructor has
        // run.
        instance();
        if(stickerSetPromotionUrlDict.containsKey(stickerSetID))
            return stickerSetPromotionUrlDict.get(stickerSetID);
        else
            return null;
    }


    public static boolean isStickerSetAvailable(String stickerSetID) {
        instance();
        // The preference holds a JSON string array. The "[]" default yields an empty list, which
        // leaves only the free sets available.
        ArrayList<String> purchasedStickerSets = Helper.jsonToStringArrayList(Helper.getPreferenceString("PCDSKS", "[]"));

        if(freeStickerSets.contains(stickerSetID) || purchasedStickerSets.contains(stickerSetID))
            return true;

        return false;
    }


    public static String getStickerSetLocalizedName(Resources resources, String stickerSetID) {
        // Looks up a string resource whose name equals the set ID.
        return resources.getString(Helper.getResourceID("string", stickerSetID));
    }


    public static ArrayList<String> getStickerSets() {
        String myStickerSets = Helper.getPreferenceString("STICKER_SET", "[]");
        return Helper.jsonToStringArrayList(myStickerSets);
    }
}
