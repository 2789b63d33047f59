package co.garlador.garlador;

import java.io.File;

final class FileUtils {

    private FileUtils() {
    }

    /**
     * The directory, inside a buffer's root, where its files are written before they replace the
     * root's own; created if it does not exist.
     */
    static File workDirectoryFor(File directory) {
        File work = new File(directory, ".work");
        work.mkdirs();
        return work;
    }

    static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
