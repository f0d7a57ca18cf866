// Stand-in for the framework class com.valvalio.common.util.FileTypeCheck (the framework itself is not available).
package com.valvalio.common.util;

/**
 * Refuses uploads by their content: the first bytes are compared with the signatures of program
 * and script files, whatever the file's name says.
 */
public final class FileTypeCheck {

    /** Forbidden leading bytes, with the kind of file they mark. */
    private static final int[][] SIGNATURES = {
        { 0x4D, 0x5A },                 // Windows program or library
        { 0x7F, 0x45, 0x4C, 0x46 },     // ELF program or library
        { 0xCA, 0xFE, 0xBA, 0xBE },     // Java class file
        { 0xFE, 0xED, 0xFA, 0xCE },     // Mach-O program, 32 bit
        { 0xFE, 0xED, 0xFA, 0xCF },     // Mach-O program, 64 bit
        { 0xCE, 0xFA, 0xED, 0xFE },     // Mach-O program, 32 bit, little-endian
        { 0xCF, 0xFA, 0xED, 0xFE },     // Mach-O program, 64 bit, little-endian
        { 0x23, 0x21 },                 // script with an interpreter line ("#!")
        { 0x3C, 0x25 },                 // server page ("<%")
        { 0x3C, 0x3F, 0x70, 0x68 },     // PHP page ("<?ph")
    };

    private static final String[] TYPES = { "exe", "elf", "class", "macho", "macho", "macho", "macho", "script",
        "jsp", "php" };

    private FileTypeCheck() {
    }

    /** -1 when the leading bytes are allowed, else the index of the forbidden signature they match. */
    public static int isLegal(byte[] head) {
        if (head == null) {
            return -1;
        }
        for (int i = 0; i < SIGNATURES.length; i++) {
            int[] sig = SIGNATURES[i];
            if (head.length < sig.length) {
                continue;
            }
            boolean match = true;
            for (int j = 0; j < sig.length && match; j++) {
                match = (head[j] & 0xFF) == sig[j];
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    /** The kind of file a signature index from {@link #isLegal} marks. */
    public static String getFileType(int index) {
        return index >= 0 && index < TYPES.length ? TYPES[index] : "";
    }
}
