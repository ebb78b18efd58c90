/*
 * Reads a whole file at a path into memory in one call; failures arrive as IOException.
 */
package com.selmetix.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {

    /**
     * The whole file as bytes.
     */
    public static byte[] readFile(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }
}
