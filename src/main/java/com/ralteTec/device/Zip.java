/*
 * Packs a single file or a directory tree into a zip written to a caller's stream, and extracts a
 * zip stream into a directory. zip either walks a directory recursively or handles one file, and
 * both paths end in zipFile, which names each entry by stripping a root path prefix and copies
 * bytes in 4096-byte chunks. unzip resolves each entry against the canonical destination and
 * rejects any entry that lands outside it before creating folders or writing data.
 */
package com.ralteTec.device;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {
    private static final int BUFFER_SIZE = 4096;

    // Write a zip from file object
    public static void zip(File fileObj, OutputStream outputStream) throws IOException {
        // Closing the ZipOutputStream writes the archive's central directory and also closes the
        // caller's outputStream.
        try (ZipOutputStream zipOut = new ZipOutputStream(outputStream)) {
            if (fileObj.isDirectory()) {
                zipDir(fileObj, zipOut, fileObj);
            } else {
                // Named relative to its folder, so the entry is the file's name.
                zipFile(fileObj.getAbsoluteFile().getParentFile(), zipOut, fileObj.getAbsolutePath());
            }
        }
    }

    // Read a zip from InputStream and extract it into destinationDir
    public static void unzip(InputStream inputStream, File destinationDir) throws IOException, Exception {
        destinationDir.mkdirs();
        String destDirCanonicalPath = destinationDir.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/out2" from passing as inside
        // "/data/out".
        String destDirPrefix = destDirCanonicalPath.endsWith(File.separator)
                ? destDirCanonicalPath
                : destDirCanonicalPath + File.separator;
        try (ZipInputStream zipDir = new ZipInputStream(inputStream)) {
            ZipEntry nextEntry;
            while ((nextEntry = zipDir.getNextEntry()) != null) {
                File newFile = new File(destDirCanonicalPath, nextEntry.getName());
                // 需要轉正式路徑做路徑穿越檢查
                String newFileString = newFile.getCanonicalPath();
                // Canonical resolution collapses "..", so an entry named "../x" becomes "/data/x"
                // and fails the prefix check; the equals case admits an entry that resolves to the
                // destination itself.
                if (!newFileString.equals(destDirCanonicalPath) && !newFileString.startsWith(destDirPrefix)) {
                    throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", newFileString));
                }
                // Parents are created here because a file entry may come before, or without, its
                // directory entry.
                new File(newFile.getParent()).mkdirs();
                if (nextEntry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    try (OutputStream fileOutput = new FileOutputStream(newFile);
                            BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutput)) {
                        byte[] bufferRead = new byte[BUFFER_SIZE];
                        int bytesRead;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        while ((bytesRead = zipDir.read(bufferRead)) != -1) {
                            bufferedOutput.write(bufferRead, 0, bytesRead);
                        }
                    }
                }
            }
        }
    }

    // Recursively add the contents of fileObjParent, naming entries relative to the root fileObj
    private static void zipDir(File fileObj, ZipOutputStream zipOut, File fileObjParent) throws IOException {
        File[] files = fileObjParent.listFiles();
        if (files == null) {
            throw new IOException(String.format("Listing '%s' failed", fileObjParent.getPath()));
        }
        for (File subFileObj : files) {
            if (subFileObj.isDirectory()) {
                zipDir(fileObj, zipOut, subFileObj);
            } else {
                // fileObj stays the root through every level of recursion, so "root/a/b.txt"
                // becomes the entry "a/b.txt".
                zipFile(fileObj, zipOut, subFileObj.getPath());
            }
        }
    }

    // zipFile relative to the root dir
    private static void zipFile(File fileObjParent, ZipOutputStream zipOut, String filePath) throws IOException {
        try (FileInputStream in = new FileInputStream(filePath)) {
            // Remove the root directory part from the start of filePath
            String root = String.format("%s%s", fileObjParent.getPath(), File.separator);
            // A path without the root prefix keeps its full text as the entry name.
            String relativePath = filePath.startsWith(root) ? filePath.substring(root.length()) : filePath;
            ZipEntry zipEntry = new ZipEntry(relativePath);
            zipOut.putNextEntry(zipEntry);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) > 0) {
                    zipOut.write(buffer, 0, bytesRead);
                }
            } finally {
                // The entry is closed even when reading fails, before the exception reaches the
                // caller.
                zipOut.closeEntry();
            }
        }
    }
}
