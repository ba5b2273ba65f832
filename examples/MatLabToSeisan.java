/*
 * Reads a Matlab event file named by the first argument and copies each channel's samples into a
 * file-backed array. It writes them all as one SEISAN event file, named from the start time, the
 * third argument and the channel count. The style file in the second argument must load before any
 * header field or data is set. The output stream is closed before the write result is checked, so
 * a failed write still releases the file.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import kmi.seismic.MatLabDataHolder;
import kmi.seismic.SEISANDataHolder;
import kmi.tools.FileBasedTempDataArray;

/**
 * Converts a Matlab recording into a SEISAN event file in the current folder. Run after the
 * build as: java -cp target/classes examples/MatLabToSeisan.java MATLABFILE STYLEFILE SUFFIX
 */
public class MatLabToSeisan {

    public static void main(String[] args) throws IOException {
        MatLabDataHolder matlab = new MatLabDataHolder(false);
        if (!matlab.readFile(args[0])) {
            System.err.println(matlab.error());
            System.exit(1);
        }
        int channels = matlab.getChannelCount();
        int samples = matlab.getScanCount(0);
        int sps = matlab.getSPS(0);

        // getTime is in milliseconds while this constructor takes seconds, so any fraction of a
        // second is dropped. Every channel is given channel 0's sample count and rate.
        SEISANDataHolder seisan = new SEISANDataHolder((int) (matlab.getTime() / 1000), samples, channels, sps);
        if (!seisan.loadStyle(args[1])) {
            System.err.println(seisan.error());
            System.exit(1);
        }
        for (int c = 0; c < channels; c++) {
            // Header keys count channels from 1, so channel index 0 fills the C#1 fields.
            String typeN = "C#" + (c + 1);
            seisan.setHeaderString(typeN + "STATIONCODE", matlab.getStationName());
            seisan.setHeaderString(typeN + "COMPONENT", matlab.getChannelName(c));
            // The first 40000 samples stay in memory, as in the holders.
            FileBasedTempDataArray data = new FileBasedTempDataArray("samples" + (c + 1), 40000, samples);
            for (int i = 0; i < samples; i++) {
                data.set(matlab.getSample(c, i), i);
            }
            seisan.setData(c, data);
        }

        String name = seisan.makeFileName(args[2]);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(name));
        boolean written = seisan.write(out);
        out.close();
        if (!written) {
            System.err.println(seisan.error());
            System.exit(1);
        }
        System.out.println("Wrote " + name + ": " + channels + " channels, " + samples + " samples at " + sps + " sps");

        matlab.cleanupBeforeExit();
        seisan.cleanupBeforeExit();
    }
}
