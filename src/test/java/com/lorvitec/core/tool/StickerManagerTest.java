/*
 * Checks, from a fresh device, which sticker sets StickerManager reports as usable, a set's name
 * and promotion address, and the list of sets it reads from the STICKER_SET preference.
 */
package com.lorvitec.core.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.HomeActivity;
import com.lorvitec.paymovie.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StickerManagerTest {

    /** The free sets are always there, a bought one once stored; each set has its name and promotion page. */
    @Test
    public void freeAndBoughtSetsAreAvailableOthersAreNot() throws Exception {
        TestSupport.freshDevice();
        HomeActivity home = TestSupport.startApp();
        assertTrue(StickerManager.isStickerSetAvailable("duwa"));
        assertTrue(StickerManager.isStickerSetAvailable("boson"));
        assertFalse(StickerManager.isStickerSetAvailable("kumo"));
        // Storing the set name in this preference as a JSON array is what makes kumo count as
        // bought, with no restart before the next check.
        Helper.setPreference("PCDSKS", "[\"kumo\"]");
        assertTrue(StickerManager.isStickerSetAvailable("kumo"));

        assertEquals("Duwa", StickerManager.getStickerSetLocalizedName(home.getResources(), "duwa"));
        assertEquals("fb://profile/100000000000001", StickerManager.getStickerPromotionUrl("duwa"));
        assertNull(StickerManager.getStickerPromotionUrl("kumo"));

        // On a fresh device no set is stored, so the list is empty rather than holding the free
        // sets.
        assertTrue(StickerManager.getStickerSets().isEmpty());
        Helper.setPreference("STICKER_SET", "[\"duwa\",\"kumo\"]");
        assertEquals(Arrays.asList("duwa", "kumo"), StickerManager.getStickerSets());
    }
}
