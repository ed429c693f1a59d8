/*
 * Checks that GVSFileParter cuts a file into parts for upload and reports, for the current part,
 * its number, size, MD5 and a stream of its bytes. Each test writes a file of known content into a
 * JUnit temporary folder, reads it back, and compares the parter's MD5s with digests computed here
 * over the same byte ranges. One test walks the parts with nextPart from part 1 past the end. The
 * other starts at a given part number and checks the part count when the size falls exactly on a
 * part boundary, and for an empty file.
 */
package com.netease.gvs.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.gvs.util.GVSUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GVSFileParterTest {
    /**
     * Part length the tests expect from GVSFileParter, 5 MiB; a file of 2 * PART + 100 bytes then
     * gives two full parts and a 100-byte tail.
     */
    private static final int PART = 5 * 1024 * 1024;

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Fills size bytes with i * 31 plus i / 997 and writes them to a new temp file. The i * 31
     * pattern alone repeats every 256 bytes and PART is a multiple of 256, so the added i / 997
     * term is what keeps equal-length parts from holding the same bytes.
     */
    private String file(int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + i / 997);
        }
        File f = mTemp.newFile();
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    /**
     * The digest is turned into text with GVSUtils.bytesToHexString, the form getMD5 is compared
     * against; copyOfRange treats to as exclusive.
     */
    private static String md5(byte[] data, int from, int to) throws Exception {
        return GVSUtils.bytesToHexString(MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(data, from, to)));
    }

    /** How the uploader walks a video: part after part, each with its own size and MD5. */
    @Test
    public void splitsIntoFullPartsAndAShortLastOne() throws Exception {
        String path = file(2 * PART + 100);
        byte[] data = Files.readAllBytes(new File(path).toPath());

        GVSFileParter parter = new GVSFileParter(path);
        assertEquals(3, parter.getTotalParts());
        assertEquals(PART, parter.getPartSize());
        // A new parter stands on part 1, so size and MD5 cover bytes [0, PART).
        assertEquals(md5(data, 0, PART), parter.getMD5());

        // Part 2 covers bytes [PART, 2 * PART) and is not yet the end.
        parter.nextPart();
        assertEquals(2, parter.getPartNumber());
        assertFalse(parter.isEnd());
        assertEquals(md5(data, PART, 2 * PART), parter.getMD5());

        parter.nextPart();
        // The last part's size is what is left of the file, 100, not PART.
        assertEquals(100, parter.getPartSize());
        assertEquals(md5(data, 2 * PART, data.length), parter.getMD5());
        // The part's stream stops at the part's end: a 200-byte read returns 100 bytes, exactly
        // the tail.
        InputStream in = parter.getInputStream();
        byte[] tail = new byte[200];
        int n = in.read(tail);
        assertEquals(100, n);
        assertArrayEquals(Arrays.copyOfRange(data, 2 * PART, data.length), Arrays.copyOf(tail, n));

        // One step past part 3 the number is 4 and isEnd holds; setPart(0) is refused and leaves
        // the number at 4.
        parter.nextPart();
        assertTrue(parter.isEnd());
        assertFalse(parter.setPart(0));
        assertEquals(4, parter.getPartNumber());
    }

    /** A resumed upload starts at the part after the stored MD5s; sizes on a part boundary add no part. */
    @Test
    public void resumesAtAGivenPartAndCountsBoundariesExactly() throws Exception {
        String path = file(2 * PART);
        byte[] data = Files.readAllBytes(new File(path).toPath());

        GVSFileParter resumed = new GVSFileParter(path, 2);
        // 2 * PART divides evenly, so there are 2 parts and no empty third one.
        assertEquals(2, resumed.getTotalParts());
        assertFalse(resumed.isEnd());
        // Starting on part 2 makes the first MD5 cover bytes [PART, 2 * PART).
        assertEquals(md5(data, PART, 2 * PART), resumed.getMD5());
        // Starting on part 3 of 2 is already at the end.
        assertTrue(new GVSFileParter(path, 3).isEnd());

        GVSFileParter empty = new GVSFileParter(file(0));
        // A zero-byte file has 0 parts and is at its end from the start.
        assertEquals(0, empty.getTotalParts());
        assertTrue(empty.isEnd());
    }
}
