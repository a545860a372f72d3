/*
 * File helpers for listing, unzipping, copying, saving and deleting. unzipToDirectory streams each
 * entry through resolveEntryFile, which refuses any entry whose canonical path leaves the target
 * folder. The copy and save methods share one pattern: create the destination folder if needed,
 * stream into a FileOutputStream, close the streams, then set read and execute flags for all
 * users. deleteRecursively, deleteDirectoryContents and deleteFileOrDirectory call one another,
 * listing through listFilesOrThrow, and stop at the first file that cannot be deleted.
 */
package com.xiaomi.misubscreenui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
    public static String[] listFileNames(String path) {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            return file.list();
        }
        // Returns null when the path is missing or is a plain file. File.list can also return null
        // on an I/O error.
        return null;
    }

    /**
     * Without overwrite, existing files and directories are left untouched. With it, files are
     * overwritten. Entries are handled in archive order, and a file whose parent directory has not
     * been created yet makes createNewFile throw. The zip stream is closed only after the last
     * entry is read.
     */
    public static void unzipToDirectory(InputStream inputStream, String folder, boolean overwrite) throws IOException {
        File folderFile = new File(folder);
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);

        // One 1 MiB buffer is reused for every entry.
        byte[] buffer = new byte[1048576];

        while (true) {
            ZipEntry nextEntry = zipInputStream.getNextEntry();
            if (nextEntry != null) {
                if (nextEntry.isDirectory()) {
                    File entryDir = resolveEntryFile(folder, nextEntry.getName());
                    if (overwrite || !entryDir.exists()) {
                        // mkdir does nothing on an existing directory, so overwrite has no effect
                        // on directory entries.
                        entryDir.mkdir();
                    }
                } else {
                    OutputStream outputStream;
                    File entryFile = resolveEntryFile(folder, nextEntry.getName());
                    if (overwrite || !entryFile.exists()) {
                        // createNewFile returns false for an existing file, and the
                        // FileOutputStream then truncates it. This is how overwrite replaces the
                        // contents.
                        entryFile.createNewFile();
                        outputStream = new FileOutputStream(entryFile);
                        try {
                            while (true) {
                                int read = zipInputStream.read(buffer);
                                // ZipInputStream.read returns -1 at the end of the current entry,
                                // so this loop stops per entry, not per archive.
                                if (read <= 0) {
                                    break;
                                }
                                try {
                                    outputStream.write(buffer, 0, read);
                                } catch (IOException e) {
                                    throw e;
                                }
                            }
                        } finally {
                            Utility.closeQuietly(outputStream);
                        }
                    }
                }
            } else {
                // Closing the zip stream also closes the caller's input stream.
                zipInputStream.close();
                return;
            }
        }
    }

    private static File resolveEntryFile(String folder, String entryName) throws IOException {
        // Both paths are made canonical, which resolves ".." segments and symbolic links before
        // the comparison. Example: folder /data/x with entry "../y" resolves to /data/y. That path
        // does not start with /data/x/, so the method throws. The trailing separator in the prefix
        // keeps a sibling such as /data/xy from passing as a child.
        String basePath = new File(folder + File.separator).getCanonicalPath();
        File entryFile = new File(folder + File.separator + entryName);
        String entryPath = entryFile.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
        return entryFile;
    }

    /**
     * readable and executable are set as the flags for all users once
     * the copy is written. Errors during the copy close the streams and are rethrown.
     */
    public static void copyAssetToFile(Context context, String name, String folder, String fileName, boolean readable, boolean executable) throws IOException {
        InputStream inputStream = context.getAssets().open(name);
        File file = new File(folder);
        if (file.exists() || file.mkdirs()) {
            File target = new File(folder, fileName);
            try {
                OutputStream outputStream = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[1444];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        outputStream.write(buffer, 0, read);
                    }
                    // The streams are closed before the permission calls, so the flags apply to
                    // the finished file. The false argument applies each flag to all users, not
                    // only the owner.
                    Utility.closeQuietly(inputStream);
                    Utility.closeQuietly(outputStream);
                    target.setReadable(readable, false);
                    target.setExecutable(executable, false);
                } catch (Throwable th) {
                    Utility.closeQuietly(inputStream);
                    Utility.closeQuietly(outputStream);
                    throw th;
                }
            } catch (Throwable th2) {
                // Catches a failure to open the target, or a rethrow from the inner catch, and
                // closes the asset stream before rethrowing.
                Utility.closeQuietly(inputStream);
                throw th2;
            }
        } else {
            Utility.closeQuietly(inputStream);
            throw new IOException("can not create dir :" + folder);
        }
    }

    /**
     * Returns null only for a null bitmap. Once the folder exists, any write failure still returns
     * the target file, which may be missing or partial. Only a failure to create the folder
     * throws.
     */
    public static File saveBitmapAsPng(Bitmap bitmap, String folder, String fileName, boolean readable, boolean executable) throws IOException {
        if (bitmap == null) {
            return null;
        }
        OutputStream outputStream = null;
        File file = new File(folder);
        if (file.exists() || file.mkdirs()) {
            File target = new File(folder, fileName);

            try {
                outputStream = new FileOutputStream(target);
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                Utility.closeQuietly(outputStream);
                target.setReadable(readable, false);
                target.setExecutable(executable, false);
                return target;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return target;
            } catch (Throwable th) {
                // 写入失败时仍返回目标文件
            } finally {
                Utility.closeQuietly(outputStream);
            }
            return target;
        } else {
            throw new IOException("can not create dir :" + folder);
        }
    }

    /**
     * Expects a directory: for a plain file, listFilesOrThrow throws IllegalArgumentException. A
     * missing path does nothing.
     */
    public static void deleteRecursively(File file) throws IOException {
        if (file.exists()) {
            deleteDirectoryContents(file);
            if (!file.delete()) {
                throw new IOException("Unable to delete directory " + file);
            }
        }
    }

    public static void deleteDirectoryContents(File file) throws IOException {
        File[] children = listFilesOrThrow(file);
        for (File child : children) {
            deleteFileOrDirectory(child);
        }
    }

    /**
     * Directories recurse back through deleteRecursively, while files are deleted directly.
     * Whether the file existed is captured before the delete so the failure path can log that
     * case. An IOException follows either way.
     */
    private static void deleteFileOrDirectory(File file) throws IOException {
        if (file.isDirectory()) {
            deleteRecursively(file);
            return;
        }
        boolean exists = file.exists();
        if (!file.delete()) {
            if (!exists) {
                try {
                    throw new FileNotFoundException("File does not exist: " + file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            throw new IOException("Unable to delete file: " + file);

        }
    }

    /**
     * A missing or non-directory argument raises IllegalArgumentException. A null listing, which
     * listFiles returns on an I/O error, raises IOException.
     */
    private static File[] listFilesOrThrow(File file) throws IOException {
        if (!file.exists()) {
            throw new IllegalArgumentException(file + " does not exist");
        } else if (!file.isDirectory()) {
            throw new IllegalArgumentException(file + " is not a directory");
        } else {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                return listFiles;
            }
            throw new IOException("Failed to list contents of " + file);
        }
    }

    /**
     * Empty paths, directories and missing files are skipped without error, and the result of
     * delete is not checked.
     */
    public static void deleteFileIfExists(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }
    }

    public static File copyFileToDirectory(File file, String directory, String fileName) throws Throwable {
        if (file == null || !file.exists()) {
            return null;
        }

        InputStream inputStream = new FileInputStream(file);
        File directoryFile = new File(directory);
        if (directoryFile.exists() || directoryFile.mkdirs()) {
            File target = new File(directory, fileName);
            // If the target resolves to the source's own absolute path, the source is returned
            // without copying. Opening it for output would truncate the file being read.
            if (file.getAbsoluteFile().equals(target.getAbsoluteFile())) {
                Utility.closeQuietly(inputStream);
                return file;
            }
            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(target);
                byte[] buffer = new byte[1444];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }

                Utility.closeQuietly(inputStream);
                Utility.closeQuietly(outputStream);
                // Unlike copyAssetToFile, this always makes the copy readable and executable for
                // all users.
                target.setReadable(true, false);
                target.setExecutable(true, false);
                return target;
            } catch (Throwable th) {
                Utility.closeQuietly(inputStream);
                Utility.closeQuietly(outputStream);
                throw th;
            }
        } else {
            Utility.closeQuietly(inputStream);
            throw new IOException("can not create dir :" + directory);
        }
    }
}
