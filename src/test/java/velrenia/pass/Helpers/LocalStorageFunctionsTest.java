/*
 * Exercises the file helpers on one test folder: lines are written with CRLF endings, appended or
 * overwritten, read back by 1-based number, removed by number, and whole files are deleted.
 */
package velrenia.pass.Helpers;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageFunctionsTest {

    /**
     * All files in these tests go in this one folder.
     */
    private static final String FOLDER = "lsftest";

    /**
     * Takes the name without extension, because getFullFileName adds txt, and reads the whole file
     * as UTF-8.
     */
    private static String content(String filename) throws Exception {
        File f = new File(LocalStorageFunctions.getFullFileName(FOLDER, filename, "txt"));
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writeAppendsCrlfLinesAndOverwrites() throws Exception {
        // Each write ends its text with CRLF: false starts the file over and true appends.
        LocalStorageFunctions.writeDataToFile(FOLDER, "w.txt", "one", false);
        LocalStorageFunctions.writeDataToFile(FOLDER, "w.txt", "two", true);
        assertEquals("one\r\ntwo\r\n", content("w"));
        LocalStorageFunctions.writeDataToFile(FOLDER, "w.txt", "new", false);
        assertEquals("new\r\n", content("w"));
    }

    @Test
    public void linesReadOneBasedAndDeleted() throws Exception {
        // The first write overwrites and the next two append, giving lines a, b, c.
        for (String s : new String[]{"a", "b", "c"}) LocalStorageFunctions.writeDataToFile(FOLDER, "l.txt", s, !s.equals("a"));
        // Numbering starts at 1, yet 0 also returns the first line; past the end, or for a missing
        // file, the result is an empty string.
        assertEquals("a", LocalStorageFunctions.getLineFromFile(FOLDER, "l.txt", 0));
        assertEquals("a", LocalStorageFunctions.getLineFromFile(FOLDER, "l.txt", 1));
        assertEquals("b", LocalStorageFunctions.getLineFromFile(FOLDER, "l.txt", 2));
        assertEquals("c", LocalStorageFunctions.getLineFromFile(FOLDER, "l.txt", 3));
        assertEquals("", LocalStorageFunctions.getLineFromFile(FOLDER, "l.txt", 4));
        assertEquals("", LocalStorageFunctions.getLineFromFile(FOLDER, "missing.txt", 1));

        LocalStorageFunctions.deleteLineFromFile(FOLDER, "l.txt", 2);
        assertEquals("a\r\nc\r\n", content("l"));
        LocalStorageFunctions.deleteLineFromFile(FOLDER, "l.txt", 1);
        assertEquals("c\r\n", content("l"));
    }

    @Test
    public void deleteFileAndFileExists() {
        LocalStorageFunctions.writeDataToFile(FOLDER, "d.txt", "x", false);
        assertTrue(LocalStorageFunctions.fileExists(FOLDER, "d.txt"));
        assertTrue(LocalStorageFunctions.DeleteFile(FOLDER, "d.txt"));
        assertFalse(LocalStorageFunctions.fileExists(FOLDER, "d.txt"));
        // Deleting a file that is already gone still returns true.
        assertTrue(LocalStorageFunctions.DeleteFile(FOLDER, "d.txt"));
    }
}
