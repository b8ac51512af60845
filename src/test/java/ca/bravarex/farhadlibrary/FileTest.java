/*
 * Plain JUnit test, with no Robolectric, of the file wrapper's whole life: defaults for a missing
 * file, text and byte writes, size and timestamp, then copy, rename and delete. The steps run in
 * order on one path inside a fresh temporary folder, so each assertion depends on the ones before
 * it.
 */
package ca.bravarex.farhadlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class FileTest {

    @Test
    public void readsWritesCopiesRenamesAndDeletes() throws Exception {
        // createTempFile gives a unique name; deleting that file and making a folder with its name
        // gives an empty directory.
        File dir = File.createTempFile("fmfile", "");
        dir.delete();
        dir.mkdirs();
        FMFile file = new FMFile(new File(dir, "a.txt").getPath());
        assertFalse(file.exists());
        assertNull(file.readFromFileAsString());
        assertEquals(0, file.size());
        // A file that does not exist gives the fixed text <Unknown>.
        assertEquals("<Unknown>", file.getLastModifiedTimeString());

        assertTrue(file.writeFromString("h\u00e9llo"));
        assertEquals("h\u00e9llo", file.readFromFileAsString());
        // Writing bytes replaces the text written before, so the size is 3.
        assertTrue(file.writeFromBytes(new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, file.readFromFileAsBytes());
        assertEquals(3, file.size());
        // Day name, day, month name, year and the time to the second.
        assertTrue(file.getLastModifiedTimeString().matches("\\w{3}, \\d{1,2} \\w{3} \\d{4} \\d{2}:\\d{2}:\\d{2}"));

        String copy = new File(dir, "b.txt").getPath();
        assertTrue(file.copyTo(copy));
        assertArrayEquals(new byte[] {1, 2, 3}, new FMFile(copy).readFromFileAsBytes());
        String moved = new File(dir, "c.txt").getPath();
        assertTrue(file.renameTo(moved));
        assertFalse(file.exists());
        assertTrue(new FMFile(moved).exists());

        assertTrue(new FMFile(moved).deleteFile());
        // Deleting a file that is already gone still returns true.
        assertTrue(new FMFile(moved).deleteFile());
        // Copying from a missing source returns false.
        assertFalse(new FMFile(new File(dir, "missing").getPath()).copyTo(copy));
    }
}
