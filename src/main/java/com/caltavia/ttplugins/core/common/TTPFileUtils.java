/*
 * Wraps java.io.File and java.nio.file.Files so callers pass path strings and get a boolean, or
 * null, instead of an IOException. No state is kept, so the calls can come in any order.
 */
package com.caltavia.ttplugins.core.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TTPFileUtils {

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    /** Removes a file, or a folder with all it holds. */
    public boolean removeFile(String path) {
        File file = new File(path);
        // listFiles is null for a plain file or an unreadable path, so the recursion stops there
        // and only the delete runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeFile(child.getPath());
            }
        }
        // Children go first because File.delete fails on a folder that still holds anything; if
        // any child stayed, this returns false.
        return file.delete();
    }

    public boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    public boolean makeDir(String path) {
        // mkdirs also returns false when the folder already exists, so false alone doesn't mean
        // failure.
        return new File(path).mkdirs();
    }

    public boolean saveStringToFile(String path, String content) {
        try {
            File file = new File(path);
            // Missing parent folders are created first. The result is ignored, so a failure shows
            // up as the IOException from the write. Files.write replaces any existing content.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The file's text, or null when it can't be read. */
    public String getStringFromFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
