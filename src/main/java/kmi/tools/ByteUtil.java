package kmi.tools;

/**
 * Byte order helpers for the binary SEISAN files.
 */
public class ByteUtil {

    /**
     * Reverses the four bytes of an int, turning a least-significant-first value read with
     * DataInputStream.readInt into its real value.
     */
    public static int swapInt(int value) {
        return Integer.reverseBytes(value);
    }
}
