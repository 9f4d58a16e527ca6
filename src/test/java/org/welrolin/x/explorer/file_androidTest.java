/*
 * Exercises file_android through its handle. It reads an input stream in buffer-sized chunks until
 * -1, and writes to an output stream, then closes it so the bytes reach the file. When the handle
 * is the wrong kind of stream, an error message is recorded instead of an exception being thrown.
 */
package org.welrolin.x.explorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class file_androidTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsUntilTheEnd() {
        file_android file = new file_android();
        file.setHandle(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5}));
        byte[] buffer = new byte[4];

        // Five bytes through a four-byte buffer give 4, then the 1 byte left, then -1 at the end.
        assertEquals(4, file.fileRead(buffer));
        assertEquals(1, file.fileRead(buffer));
        assertEquals(-1, file.fileRead(buffer));
    }

    @Test
    public void writesAndClosesIntoTheFile() throws Exception {
        File target = folder.newFile("out.bin");
        file_android file = new file_android();
        file.setHandle(new BufferedOutputStream(new FileOutputStream(target)));

        assertTrue(file.fileWrite(new byte[]{7, 8, 9}));
        // The stream is buffered, so the bytes are sure to be on disk only after the close.
        assertTrue(file.fileClose());

        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void storesTheErrorOfAWrongHandle() {
        file_android file = new file_android();
        file.setHandle(new ByteArrayOutputStream());

        // An output stream used as the read handle gives 0 and an error naming ClassCastException.
        assertEquals(0, file.fileRead(new byte[4]));
        assertTrue(file.getError().contains("ClassCastException"));

        file.setHandle(new ByteArrayInputStream(new byte[0]));
        assertFalse(file.fileWrite(new byte[]{1}));
    }
}
