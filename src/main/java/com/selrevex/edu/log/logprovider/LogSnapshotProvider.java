/*
 * Serves a zip of the app's log files through a read-only content provider that answers one path,
 * "/latest". On each openFile call it collects the regular files in the external files directory
 * whose names start with GENERAL_ or DRM_ and end in .log. It then has buildZipSnapshot rebuild
 * one shared archive in a cache subdirectory and returns a read-only descriptor to that archive.
 * Since every call rewrites the same file, openFile is synchronized so that two builds never
 * overlap. query returns null, and insert, delete and update throw.
 */
package com.selrevex.edu.log.logprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogSnapshotProvider extends ContentProvider {

    private static final String LATEST_PATH = "/latest";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The checks run in a fixed order: context, mode "r" only, exact path "/latest", external
     * directory present, then at least one log file. Any failure surfaces as
     * FileNotFoundException, and build IOExceptions are wrapped with their cause kept.
     */
    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) {
            throw new FileNotFoundException("Context is null");
        }

        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Unsupported mode: " + mode);
        }

        String path = uri.getPath();
        if (!LATEST_PATH.equals(path)) {
            throw new FileNotFoundException("Unsupported uri path: " + path);
        }

        File externalDir = context.getExternalFilesDir(null);
        if (externalDir == null) {
            throw new FileNotFoundException("External files directory is null");
        }

        // isFile() excludes directories with matching names; for example "GENERAL_1.log" matches,
        // while "DRM_a.txt" does not.
        File[] logFiles = externalDir.listFiles(file -> {
            String name = file.getName();
            return file.isFile()
                    && (name.startsWith("GENERAL_") || name.startsWith("DRM_"))
                    && name.endsWith(".log");
        });
        if (logFiles == null || logFiles.length == 0) {
            throw new FileNotFoundException("No GENERAL_*.log files found in " + externalDir.getAbsolutePath());
        }

        File exportDir = new File(context.getCacheDir(), "log_exports");
        // The last exists() check accepts a directory that appeared after the first check, even
        // though mkdirs returned false.
        if (!exportDir.exists() && !exportDir.mkdirs() && !exportDir.exists()) {
            throw new FileNotFoundException("Failed to create export directory: " + exportDir.getAbsolutePath());
        }

        File outFile = new File(exportDir, "latest_snapshot.zip");
        try {
            buildZipSnapshot(logFiles, outFile);
        } catch (IOException e) {
            FileNotFoundException fileNotFoundException = new FileNotFoundException("Failed to build snapshot: " + e.getMessage());
            fileNotFoundException.initCause(e);
            throw fileNotFoundException;
        }

        // The descriptor is opened only after the rename, so the reader sees a finished archive.
        return ParcelFileDescriptor.open(outFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        if (LATEST_PATH.equals(uri.getPath())) {
            return "application/zip";
        }
        return null;
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    // Writes the archive to a temporary file first, then swaps it in place of the previous snapshot.
    private void buildZipSnapshot(File[] sourceFiles, File outputZip) throws IOException {
        // The temporary file sits next to the target, so the final renameTo stays inside one
        // directory.
        File tmpOutput = new File(outputZip.getParentFile(), outputZip.getName() + ".tmp");
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(tmpOutput, false);
            zos = new ZipOutputStream(fos);
            byte[] buffer = new byte[8 * 1024];
            for (File source : sourceFiles) {
                try (FileInputStream fis = new FileInputStream(source)) {
                    // Entries are named by bare file name; the files that openFile passes all come
                    // from one directory, so the names cannot collide.
                    zos.putNextEntry(new ZipEntry(source.getName()));
                    int len;
                    while ((len = fis.read(buffer)) != -1) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                }
            }
        } finally {
            // Closing the zip stream also closes fos; fos is closed directly only when the
            // ZipOutputStream was never created.
            if (zos != null) {
                zos.close();
            } else if (fos != null) {
                fos.close();
            }
        }

        // The old snapshot is deleted first because File.renameTo is not guaranteed to overwrite
        // an existing target; the second exists() check tolerates a file that vanished on its own.
        if (outputZip.exists() && !outputZip.delete() && outputZip.exists()) {
            throw new IOException("Failed to replace old snapshot file");
        }
        if (!tmpOutput.renameTo(outputZip)) {
            throw new IOException("Failed to finalize snapshot file");
        }
    }
}
