/*
 * Boots the game to its title on a fresh store, then checks the sizes of the loaded tables and the
 * system record written at first boot.
 */
package net.pelratra.android.depart_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.AppData;
import ralrarex.android.io.SaveStore;
import ralrarex.android.util.DataRecord;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void firstBootLoadsEveryTableAndWritesTheSystemData() throws Exception {
        Game g = Game.atTitle();
        AppData d = g.data;
        assertEquals(86, d.tenantTypes.length);
        assertEquals("events are placed by id", 4, d.tenantTypes[4].id);
        assertEquals("the elevator", 4, d.tenantTypes[4].rentRate);
        assertEquals(4, d.areas.length);
        assertTrue(d.guestSlots.length > 20 && d.staffs.length > 0 && d.rooms.length >= 7);
        assertEquals("every message of the table", 118, AppData.talkTexts.length);
        assertNotNull(d.titleForm.sheet);
        assertTrue("the tile sheet's parts", d.tileSheet.parts.length > 0);
        // The record is read into arrays sized to its layout: 16 ints, no booleans, 2 longs, 11
        // strings and 3 byte arrays.
        DataRecord saved = new DataRecord(new int[16], new boolean[0], new long[2], new String[11], new byte[3][0]);
        // Record 0 of store 0 holds the system data written during boot.
        saved.load(SaveStore.readRecord(0, 0));
        assertEquals("data version", 109, saved.ints[0]);
        assertEquals("one boot counted towards the version check", 29, saved.ints[5]);
        // Blob 2 has one byte for each entry of guestSlots.
        assertEquals("a level byte per guest", d.guestSlots.length, saved.blobs[2].length);
        g.end();
    }
}
