package co.garlador.garlador;

import java.io.File;
import java.util.List;

abstract class Buffer {

    static {
        // Loaded once, when the class is first initialized, so native_push in any subclass can run
        // without loading the library again.
        System.loadLibrary("buffer");
    }

    /**
     *  The root directory of the buffer, created if it does not exist.
     */
    protected final File directory;

    /**
     *  The directory derived from the root directory by {@link FileUtils}.
     */
    protected final File workDirectory;

    /**
     *  Creates a new {@link Buffer} object that treats the provided {@code directory} as
     *  the root directory.
     *
     * @param directory where the data files resides
     */
    Buffer(File directory) {
        // Missing parent directories are created as well, before the work directory is derived
        // from this root.
        if(!directory.exists()) {
            directory.mkdirs();
        }
        this.directory = directory;
        this.workDirectory = FileUtils.workDirectoryFor(directory);
    }

    /**
     *  Returns the raw buffer files.
     *
     * @return the buffer files
     */
    public abstract List<File> listFiles();

    /**
     * Writes an entry into a buffer file through the native buffer library.
     *
     * @param entry the bytes to be transferred to the native code layer
     * @param filename the name of the buffer file to be written to
     */
    native void native_push(byte[] entry, String filename);

}
