/*
 * unzip streams each entry of archivePath into destDir, creating folders as needed and overwriting
 * files of the same name. It returns true only when at least one entry was read and no IOException
 * occurred. The instance just holds the two paths, so unzip can be called again.
 */
package com.caltavia.ttplugins.core.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Extracts a zip archive into a folder. */
public class ZipDecompress {
    private final String archivePath;
    private final String destDir;

    public ZipDecompress(String archivePath, String destDir) {
        this.archivePath = archivePath;
        this.destDir = destDir;
    }

    public boolean unzip() {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archivePath))) {
            ZipEntry entry;
            // Stays false for an archive with no entries, so an empty result reads as failure.
            boolean read = false;
            while ((entry = zip.getNextEntry()) != null) {
                read = true;
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    // Files.copy reads the ZipInputStream only up to the end of the current entry,
                    // so the stream stays positioned for the next getNextEntry.
                    Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return read;
        } catch (IOException e) {
            // Files written before the failure stay in destDir.
            return false;
        }
    }
}
