/*
 * Checks MatLabDataHolder against small Matlab text files. Each test writes its text into event.m
 * under a JUnit temporary folder, reads it with readFile and compares the getters. The cases are a
 * header-only precheck, a full read, a channel longer than the memory part, and the error texts of
 * failed reads.
 */
package kmi.seismic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatLabDataHolderTest {

    /**
     * Every test file begins with these lines; from them getTime is expected to give 1252597680050
     * ms, and the unquoted StationId still reads back as ST01.
     */
    static final String HEADER = "EventId = 'E1';\n"
            + "StartTime = '2009-09-10T15:48:00:05Z';\n"
            + "MLStartTime = 733296.6583;\n"
            + "StationId = ST01\n"
            + "NetworkId = 'KM';\n";

    @TempDir
    Path dir;

    String write(String text) throws IOException {
        Path file = dir.resolve("event.m");
        Files.writeString(file, text);
        return file.toString();
    }

    @Test
    void precheckReadsTheHeaderOnly() throws IOException {
        // With the precheck flag set, the header is read but the channel vector after it is not,
        // so the channel count stays 0.
        MatLabDataHolder holder = new MatLabDataHolder(true);
        assertTrue(holder.readFile(write(HEADER + "Ch_1_1_Z = [ 1 2 3 ];\n")));
        assertEquals(1252597680050L, holder.getTime());
        assertEquals("ST01", holder.getStationName());
        assertEquals(0, holder.getChannelCount());
    }

    @Test
    void fullReadSortsChannelsAndJoinsContinuationLines() throws IOException {
        MatLabDataHolder holder = new MatLabDataHolder(false);
        // The vectors appear in the order 2_1, 1_2, 1_1 yet come back as Z, E, N, so channels are
        // ordered by the numbers in their names rather than by file order. The second Ch_1_1_Z
        // line starts with 3, the last value of the first line, and the expected samples hold that
        // 3 only once.
        assertTrue(holder.readFile(write(HEADER
                + "Ch_2_1_N = [ 7 8 9 ];\n"
                + "Ch_1_2_E = [ 4 5 ];\n"
                + "Ch_1_1_Z = [ 1 2 3 ];\n"
                + "Ch_1_1_Z = [ 3 -4 5 ];\n"
                + "Ch_1_1_Z_SPS = 100;\n"
                + "Ch_1_1_Z_FSADC = 8388608;\n"
                + "Ch_1_1_Z_FSVOLTS = 2.5;\n"
                + "Ch_1_1_Z_SENSITIVITY = 1.25e3;\n"
                + "Ch_1_1_Z_GAIN = 2;\n")));

        assertEquals(3, holder.getChannelCount());
        assertEquals("Z", holder.getChannelName(0));
        assertEquals("E", holder.getChannelName(1));
        assertEquals("N", holder.getChannelName(2));
        assertEquals(5, holder.getScanCount(0));
        int[] expected = {1, 2, 3, -4, 5};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], holder.getSample(0, i));
        }
        // Index 5 lies past the five samples and reads as 0.
        assertEquals(0, holder.getSample(0, 5));
        assertEquals(9, holder.getSample(2, 2));
        assertEquals(100, holder.getSPS(0));
        assertEquals(8388608, holder.getChannelFSADC(0));
        assertEquals(2.5, holder.getChannelFSVolts(0));
        assertEquals(1250.0, holder.getChannelSensitivity(0));
        assertEquals(2, holder.getChannelGain(0));

        holder.cleanupBeforeExit();
        assertEquals(0, holder.getScanCount(0));
    }

    @Test
    void longChannelSpillsPastTheMemoryPart() throws IOException {
        // The last ten samples fall past the memory part. Each value 3i-7 differs and the first
        // ones are negative (i = 0 gives -7), so a misplaced or sign-lost sample fails.
        int count = MatLabDataHolder.RAMSAMPLES + 10;
        StringBuilder line = new StringBuilder("Ch_1_1_Z = [");
        for (int i = 0; i < count; i++) {
            line.append(' ').append(3 * i - 7);
        }
        MatLabDataHolder holder = new MatLabDataHolder(false);
        assertTrue(holder.readFile(write(HEADER + line + " ];\n")));

        assertEquals(count, holder.getScanCount(0));
        // Checks the first sample, the last in memory, the first after it and the last overall.
        for (int i : new int[] {0, MatLabDataHolder.RAMSAMPLES - 1, MatLabDataHolder.RAMSAMPLES, count - 1}) {
            assertEquals(3 * i - 7, holder.getSample(0, i));
        }
        holder.cleanupBeforeExit();
    }

    @Test
    void failedReadsSayWhy() throws IOException {
        MatLabDataHolder holder = new MatLabDataHolder(false);
        assertFalse(holder.readFile(dir.resolve("missing.m").toString()));
        assertEquals("Cannot open file in readFile()", holder.error());

        // NetworkId after the first channel vector line does not count.
        String late = HEADER.replace("NetworkId = 'KM';\n", "");
        holder = new MatLabDataHolder(false);
        // A header field missing before the first vector fails the read, and no channels are left
        // behind.
        assertFalse(holder.readFile(write(late + "Ch_1_1_Z = [ 1 2 ];\nNetworkId = 'KM';\n")));
        assertEquals("Missing header field in readFile()", holder.error());
        assertEquals(0, holder.getChannelCount());
    }
}
