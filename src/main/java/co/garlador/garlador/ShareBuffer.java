package co.garlador.garlador;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the sent shares: each buffer file holds entries, each a 4-byte big-endian length and
 * then its bytes, appended by the native buffer library.
 */
class ShareBuffer extends Buffer {

    ShareBuffer(File directory) {
        super(directory);
    }

    void push(String fileName, byte[] entry) {
        native_push(entry, new File(directory, fileName).getPath());
    }

    List<byte[]> read(String fileName) {
        List<byte[]> entries = new ArrayList<>();
        File file = new File(directory, fileName);
        if (!file.exists()) {
            return entries;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            while (true) {
                byte[] entry = new byte[in.readInt()];
                in.readFully(entry);
                entries.add(entry);
            }
        } catch (EOFException end) {
            return entries;
        } catch (IOException e) {
            DebugLog.warn("Could not read buffer %s: %s", fileName, e);
            return entries;
        }
    }

    /**
     * Writes the entries in the work directory, then puts that file in place of the old one.
     */
    void replace(String fileName, List<byte[]> entries) {
        File work = new File(workDirectory, fileName);
        work.delete();
        for (byte[] entry : entries) {
            native_push(entry, work.getPath());
        }
        File file = new File(directory, fileName);
        if (entries.isEmpty()) {
            file.delete();
        } else {
            work.renameTo(file);
        }
    }

    @Override
    public List<File> listFiles() {
        List<File> files = new ArrayList<>();
        File[] all = directory.listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        return files;
    }
}
