package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * A fixed number of int samples: the first ramSamples are kept in memory, the rest in a temporary
 * file in the system temp folder, so that long recordings need not fit in memory.
 */
public class FileBasedTempDataArray {

    int[] _ram;
    int _size;
    File _file = null;
    RandomAccessFile _spill = null;

    /**
     * Holds size samples, all 0 at first. The temporary file is named from name and only made
     * when size is above ramSamples; one left over is deleted at exit.
     */
    public FileBasedTempDataArray(String name, int ramSamples, int size) throws IOException {
        _size = size;
        _ram = new int[Math.min(ramSamples, size)];
        if (size > ramSamples) {
            _file = Files.createTempFile(name, ".tmp").toFile();
            _file.deleteOnExit();
            _spill = new RandomAccessFile(_file, "rw");
            _spill.setLength((long) (size - ramSamples) * Integer.BYTES);
        }
    }

    /**
     * Stores a sample at an index in 0..size-1.
     */
    public void set(int value, int index) {
        if (index < _ram.length) {
            _ram[index] = value;
            return;
        }
        try {
            _spill.seek((long) (index - _ram.length) * Integer.BYTES);
            _spill.writeInt(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns a sample; an index outside 0..size-1 gives 0.
     */
    public int get(int index) {
        if ((index < 0) || (index >= _size)) {
            return 0;
        }
        if (index < _ram.length) {
            return _ram[index];
        }
        try {
            _spill.seek((long) (index - _ram.length) * Integer.BYTES);
            return _spill.readInt();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Releases the memory and deletes the temporary file; afterwards every get gives 0.
     */
    public void cleanup() {
        _ram = new int[0];
        _size = 0;
        if (_spill != null) {
            try {
                _spill.close();
            } catch (IOException e) {
            }
            _file.delete();
            _spill = null;
        }
    }
}
