/*
 * Writes select and update files for two tables, runs CCTable with a dir file, and captures what
 * it prints. It checks the list of tables that the select files read.
 */
package com.valvalio.biz.codecode;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CCTableTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes one SQL file under base/table, creating the table folder when needed.
     */
    private void sql(File base, String table, String name, String text) throws Exception {
        File dir = new File(base, table);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listsTheTablesTheSelectFilesRead() throws Exception {
        File base = tmp.newFolder("ccd");
        sql(base, "TD_M_STAFF", "SEL_BY_PK.sql", "--IS_CACHE=Y&TTL=60\nSELECT STAFF_ID FROM TD_M_STAFF\nWHERE STAFF_ID = :STAFF_ID\n");
        sql(base, "TD_M_STAFF", "SEL_WITH_DEPART.sql", "select s.STAFF_ID from TD_M_STAFF s, TD_M_DEPART d -- the staff's depart\nwhere s.DEPART_ID = d.DEPART_ID");
        // The table of this update file must not appear in the list, which counts only the tables
        // read by selects.
        sql(base, "TD_M_STAFF", "UPD_NAME.sql", "update TD_X_UNREAD set A = :A");
        sql(base, "TF_F_USER", "SEL_SPLIT.sql", "select * from {TF_F_USER} where USER_ID = :USER_ID");
        File list = tmp.newFile("dirs.txt");
        // The dir file starts with a "#" line before the base folder, and the listing below still
        // finds the three tables.
        Files.write(list.toPath(), ("# base folders\n" + base.getPath() + "\n").getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is swapped to capture the listing as UTF-8 and restored in finally.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            CCTable.main(new String[] { "cen1", "--dirFile", list.getPath() });
        } finally {
            System.setOut(old);
        }
        String[] lines = new String(out.toByteArray(), "UTF-8").trim().split("\n");
        assertEquals("            CCD涉及的表名清单,总计3张", lines[1]);
        assertEquals("TD_M_DEPART", lines[3]);
        assertEquals("TD_M_STAFF", lines[4]);
        assertEquals("{TF_F_USER}", lines[5]);
        assertEquals(6, lines.length);
    }
}
