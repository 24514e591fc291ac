/*
 * Checks how byte counts are turned into text and unit/value pairs, and how a table of per-key
 * flags answers grant questions.
 */
package app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The storage figures of the Videos tab and the grant counting of the Home permission panel. */
public class StorageRulesTest {

    @Test
    public void sizesUseBinaryUnitsAndDropDecimalsAboveHundred() {
        assertEquals("512B", StorageUtils.formatBytes(512));
        // 1536 / 1024 = 1.5, shown with two decimals. 150 MB reaches one hundred, so its decimals
        // are dropped.
        assertEquals("1.50KB", StorageUtils.formatBytes(1536));
        assertEquals("150MB", StorageUtils.formatBytes(150L * 1024 * 1024));
        assertEquals("2.00GB", StorageUtils.formatBytes(2L * 1024 * 1024 * 1024));
        FormattedSize size = StorageUtils.toFormattedSize(1536);
        assertEquals("KB", size.unit);
        assertEquals(1.5f, size.value, 0f);
    }

    @Test
    public void grantsAreReadByKeyAndUnknownKeysCountAsAllowed() {
        // Here flag 0 reads as allowed and -1 as denied. A key missing from the table counts as
        // allowed, and areAllAllowed fails as soon as one key is denied.
        KeyFlagTable table = new KeyFlagTable(new String[]{"camera", "storage"}, new int[]{0, -1});
        assertTrue(table.isAllowed("camera"));
        assertFalse(table.isAllowed("storage"));
        assertTrue(table.isAllowed("audio"));
        assertFalse(table.areAllAllowed("camera", "storage"));
    }
}
