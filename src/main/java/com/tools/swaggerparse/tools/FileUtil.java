package com.tools.swaggerparse.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

    /**
     * This method is to read the content of a file
     * @param filePath path of the file to read
     * @return the file content as a string
     * @throws IOException if the file cannot be read
     */
    public static String readFileContent(String filePath) throws IOException {
        // Bytes are decoded with the platform default charset, and the whole file is held in
        // memory.
        return new String(Files.readAllBytes(Paths.get(filePath)));
    }
}
