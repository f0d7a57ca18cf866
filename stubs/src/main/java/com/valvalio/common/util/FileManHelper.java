// Stand-in for the framework class com.valvalio.common.util.FileManHelper (the framework itself is not available).
package com.valvalio.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Small file helpers for uploads and downloads. */
public final class FileManHelper {

    private FileManHelper() {
    }

    /** The bare name of a client path: "C:\\dir\\a.xls" and "/dir/a.xls" both give "a.xls". */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        String name = path.trim();
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return index == -1 ? name : name.substring(index + 1);
    }

    /** A new output stream on the file, creating its parent directories. */
    public static OutputStream getOutputStream(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("cannot create directory " + parent);
        }
        return new FileOutputStream(file);
    }

    /** Copies the input to the output, then closes both. */
    public static void writeInputToOutput(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}
