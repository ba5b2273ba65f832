/*
 * Checks SEISANDataHolder with the shipped style file: loading styles and their .set lines, named
 * header fields and the time, and writing an event into a JUnit temporary folder and reading it
 * back through a second holder. File naming, the error texts of bad style loads and a damaged file
 * are also covered. The helper event builds a filled holder, write saves it under makeFileName and
 * then releases its data, and reader gives an empty holder with the same style for reading back.
 */
package kmi.seismic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import kmi.tools.FileBasedTempDataArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SEISANDataHolderTest {

    /**
     * The path is relative, so the tests must run from the project folder.
     */
    static final String STYLE = "src/main/resources/seisan.style";

    @TempDir
    Path dir;

    String styleFile(String text) throws IOException {
        Path file = dir.resolve("test.style");
        Files.writeString(file, text);
        return file.toString();
    }

    /** The shipped style with .set lines: a string, an integer, a real and channel 2's scale. */
    String style() throws IOException {
        // The .set lines follow the shipped text; the 0.5 scaling on channel 2 halves its samples
        // in the written file, as writtenEventReadsBack checks.
        return styleFile(Files.readString(Path.of(STYLE))
                + ".set NETWORKNAME KM TEST NET\n"
                + ".set C#1ELEVATION 120\n"
                + ".set C#1LATITUDE 50.1234\n"
                + ".set C#1F7POLES 2\n"
                + ".set C#2SCALING 0.5\n");
    }

    /**
     * Channel c holds (c+1)*(3i-7), so the channels differ and channel 1's values are all even;
     * index 0 gives -7 on channel 0 and -14 on channel 1.
     */
    static int sample(int channel, int i) {
        return (channel + 1) * (3 * i - 7);
    }

    /**
     * The start time is given in seconds, the style loads before any setData, and each channel
     * array keeps SEISANDataHolder.RAMSAMPLES samples in memory.
     */
    SEISANDataHolder event(int samplecount, int channelcount, int sps) throws IOException {
        SEISANDataHolder holder = new SEISANDataHolder(1252597680, samplecount, channelcount, sps);
        assertTrue(holder.loadStyle(style()));
        for (int c = 0; c < channelcount; c++) {
            FileBasedTempDataArray data =
                    new FileBasedTempDataArray("c" + c, SEISANDataHolder.RAMSAMPLES, samplecount);
            for (int i = 0; i < samplecount; i++) {
                data.set(sample(c, i), i);
            }
            holder.setData(c, data);
        }
        return holder;
    }

    Path write(SEISANDataHolder holder) throws IOException {
        Path file = dir.resolve(holder.makeFileName("KM TEST"));
        // try-with-resources closes the stream before cleanup releases the writer's channel data.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()))) {
            assertTrue(holder.write(out));
        }
        holder.cleanup();
        return file;
    }

    SEISANDataHolder reader() throws IOException {
        SEISANDataHolder holder = new SEISANDataHolder();
        assertTrue(holder.loadStyle(style()));
        return holder;
    }

    @Test
    void styleSetLinesFillNamedFields() throws IOException {
        SEISANDataHolder holder = new SEISANDataHolder(1252597680, 5, 2, 100);
        assertTrue(holder.loadStyle(style()));
        // The station name comes back padded, hence the trim; the ELEVATION field is what getDepth
        // returns.
        assertEquals("KM TEST NET", holder.getStationName().trim());
        assertEquals(120, holder.getDepth(0));
        assertEquals(50.1234, holder.getLatitude(0));
        assertEquals("2", holder.getHeaderString("C#1F7POLES").trim());
        // The constructor's values fill the counts and timing after the .set lines.
        assertEquals(2, holder.getHeaderInteger("NETSTATIONS"));
        assertEquals(100.0, holder.getHeaderReal("C#2SAMPLERATE"));
        assertEquals(0.05, holder.getHeaderReal("NETDURATION"));
    }

    @Test
    void namedFieldsAndTimeAreSetAndRead() {
        SEISANDataHolder holder = new SEISANDataHolder(1252597680, 5, 2, 100);
        assertTrue(holder.loadStyle(STYLE));
        holder.setHeaderString("C#1COMPONENT", "S Z");
        holder.setHeaderInteger("C#1ELEVATION", -35);
        // A locale with a decimal comma still writes a decimal point.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            holder.setHeaderReal("C#1LONGITUDE", 4.35679);
        } finally {
            Locale.setDefault(locale);
        }
        // The field pads S Z with a blank on the right to its width.
        assertEquals("S Z ", holder.getHeaderString("C#1COMPONENT"));
        assertEquals(-35, holder.getHeaderInteger("C#1ELEVATION"));
        // 4.35679 is kept rounded to four decimals, 4.3568.
        assertEquals(4.3568, holder.getHeaderReal("C#1LONGITUDE"));
        assertEquals(1252597680000L, holder.getTime());

        // 2012-12-31 23:59:59.999 GMT, the 366th day of a leap year; the fraction is dropped.
        holder.setTime(1356998399999L);
        assertEquals(1356998399000L, holder.getTime());
        assertEquals(12, holder.getHeaderInteger("NETMONTH"));
    }

    @Test
    void writtenEventReadsBack() throws IOException {
        SEISANDataHolder holder = event(5, 2, 100);
        holder.setHeaderString("C#1STATIONCODE", "ST01");
        holder.setHeaderString("C#2STATIONCODE", "ST02");
        holder.setHeaderString("C#2COMMENT", "second channel");
        holder.setHeaderReal("C#2LONGITUDE", -4.3568);
        holder.setHeaderInteger("C#2ELEVATION", -35);
        Path file = write(holder);
        assertArrayEquals(new byte[] {80, 0, 0, 0}, Arrays.copyOf(Files.readAllBytes(file), 4));

        SEISANDataHolder back = reader();
        assertTrue(back.readFile(file.toString()));
        assertEquals(2, back.getChannelCount());
        assertEquals(5, back.getScanCount());
        assertEquals(100, back.getSPS());
        for (int i = 0; i < 5; i++) {
            assertEquals(sample(0, i), back.getSample(0, i));
            // Channel 2's samples are even, so the 0.5 scaling gives exact values; index 0 holds
            // -14, which reads back as -7.
            assertEquals(Math.round(sample(1, i) * 0.5), back.getSample(1, i));
        }
        // Here getChannelName returns the code set in STATIONCODE.
        assertEquals("ST01", back.getChannelName(0));
        assertEquals("ST02", back.getChannelName(1));
        assertEquals("second channel", back.getComment(1).trim());
        assertEquals(50.1234, back.getLatitude(0));
        assertEquals(-4.3568, back.getLongitude(1));
        assertEquals(120, back.getDepth(0));
        assertEquals(-35, back.getDepth(1));
        assertEquals(1252597680000L, back.getTime());
        assertEquals("KM TEST NET", back.getStationName().trim());

        back.cleanup();
        assertEquals(0, back.getSample(0, 1));

        // 5 samples at 3 sps last 1.666... s, which the header keeps as 1.67.
        back = reader();
        // A duration that is not a whole number of seconds still reads back as 3 sps.
        assertTrue(back.readFile(write(event(5, 1, 3)).toString()));
        assertEquals(3, back.getSPS());
        back.cleanup();
    }

    @Test
    void longChannelReadsBackAcrossTheMemoryPart() throws IOException {
        // Ten samples past RAMSAMPLES cross the memory part on both write and read; the checked
        // indices are the first, the last in memory, the first after it and the last.
        int count = SEISANDataHolder.RAMSAMPLES + 10;
        Path file = write(event(count, 1, 100));

        SEISANDataHolder back = reader();
        assertTrue(back.readFile(file.toString()));
        assertEquals(count, back.getScanCount());
        for (int i : new int[] {0, SEISANDataHolder.RAMSAMPLES - 1, SEISANDataHolder.RAMSAMPLES, count - 1}) {
            assertEquals(sample(0, i), back.getSample(0, i));
        }
        back.cleanupBeforeExit();
    }

    @Test
    void fileNameComesFromTimeSuffixAndChannelCount() {
        SEISANDataHolder holder = new SEISANDataHolder(1252597680, 5, 2, 100);
        // The space in the suffix becomes an underscore, and the channel count is padded to three
        // digits.
        assertEquals("2009-09-10-1548-00s.KM_TEST_002", holder.makeFileName("KM TEST"));
    }

    @Test
    void loadStyleErrorsSayWhy() throws IOException {
        String shipped = Files.readString(Path.of(STYLE));
        SEISANDataHolder holder = new SEISANDataHolder();
        // Dropping one blank line after .eventheader leaves too few event header lines.
        assertFalse(holder.loadStyle(styleFile(shipped.replace(".eventheader\n\n", ".eventheader\n"))));
        assertEquals("Must define at least 12 Event Header lines", holder.error());

        holder = new SEISANDataHolder();
        assertFalse(holder.loadStyle(styleFile("; comment\nstray text\n" + shipped)));
        assertEquals("Unexpected data at line 2", holder.error());

        // The shipped style has enough channel headers for 2 channels but not for 4, so loading it
        // for 4 fails.
        holder = new SEISANDataHolder(1252597680, 5, 4, 100);
        assertFalse(holder.loadStyle(STYLE));
        assertEquals("Not enough channel headers defined", holder.error());

        holder = new SEISANDataHolder();
        assertFalse(holder.loadStyle(dir.resolve("missing.style").toString()));
        assertEquals("I/O Exception in loadStyle()", holder.error());
    }

    @Test
    void damagedFileIsRefused() throws IOException {
        Path file = write(event(5, 2, 100));
        byte[] bytes = Files.readAllBytes(file);
        // Raising the fourth byte from the end by one makes readFile refuse the file and leave no
        // samples to read.
        bytes[bytes.length - 4]++;
        Files.write(file, bytes);

        SEISANDataHolder back = reader();
        assertFalse(back.readFile(file.toString()));
        assertEquals(0, back.getSample(0, 0));
    }
}
