package cn.m4399.operate;

import java.io.File;

/**
 * File system helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Make the folder and its parents.
     *
     * @return Whether the folder exists afterwards.
     */
    public static boolean makeDirs(String path) {
        File dir = new File(path);
        // isDirectory is checked first because mkdirs gives false for a folder that already
        // exists; a path holding a regular file gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Same as {@link #makeDirs(String)}. */
    public static boolean prepareDir(String path) {
        return makeDirs(path);
    }
}
