/*
 * Writes SQL files into a temporary tree of table folders, lists the base folder in a dir file,
 * and runs CCLoader on data source "cen1". It checks the CODE_CODE rows it stores: statement text,
 * cache options, related tables and bind names. It also checks that a statement which cannot be
 * stored keeps the row loaded before. CCClear is shown to remove loaded rows while the count of
 * rows with CVSID 'wade3.6' stays.
 */
package com.valvalio.biz.codecode;

import static com.valvalio.biz.ServiceCalls.queryValue;
import static com.valvalio.biz.ServiceCalls.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CCLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsTheSqlFilesOfATreeIntoCodeCode() throws Exception {
        // The folder is named by the table, and each file name without ".sql" becomes SQL_REF.
        File table = new File(tmp.newFolder("ccd"), "TD_S_STATIC");
        table.mkdirs();
        // The first line "--IS_CACHE=Y&TTL=120" supplies the cache options. The trailing "-- by
        // type" is cut off, but the space before it stays, as the expected text below shows.
        Files.write(new File(table, "SEL_LOADED.sql").toPath(),
                "--IS_CACHE=Y&TTL=120\nselect DATA_NAME from TD_S_STATIC -- by type\nwhere TYPE_ID = :TYPE_ID\n".getBytes(StandardCharsets.UTF_8));
        File list = tmp.newFile("dirs.txt");
        // The dir file holds the base folder, the parent of the table folder, not the table folder
        // itself.
        Files.write(list.toPath(), table.getParent().getBytes(StandardCharsets.UTF_8));

        CCLoader.main(new String[] { "--datasource", "cen1", "--dirFile", list.getPath() });

        assertEquals("select DATA_NAME from TD_S_STATIC \nwhere TYPE_ID = :TYPE_ID\n",
                queryValue("select SQL_STMT from CODE_CODE where TAB_NAME = 'TD_S_STATIC' and SQL_REF = 'SEL_LOADED'"));
        // REL_TAB_NAME comes from the table the statement reads, and REL_PARAM_NAME from its
        // single bind :TYPE_ID.
        assertEquals("Y,120,TD_S_STATIC,TYPE_ID", queryValue("select IS_CACHE || ',' || TTL || ',' || REL_TAB_NAME || ',' || "
                + "REL_PARAM_NAME from CODE_CODE where SQL_REF = 'SEL_LOADED'"));
    }

    @Test
    public void aStatementThatCannotBeStoredKeepsTheOneLoadedBefore() throws Exception {
        File table = new File(tmp.newFolder("kept"), "TD_S_STATIC");
        table.mkdirs();
        File tooLong = new File(table, "SEL_KEPT_LONG.sql");
        File tooManyBinds = new File(table, "SEL_KEPT_BINDS.sql");
        String select = "select DATA_NAME from TD_S_STATIC where TYPE_ID = :TYPE_ID\n";
        Files.write(tooLong.toPath(), select.getBytes(StandardCharsets.UTF_8));
        Files.write(tooManyBinds.toPath(), select.getBytes(StandardCharsets.UTF_8));
        File list = tmp.newFile("kept.txt");
        Files.write(list.toPath(), table.getParent().getBytes(StandardCharsets.UTF_8));
        String[] args = { "--datasource", "cen1", "--dirFile", list.getPath() };
        // The first load stores the same short select under both names.
        CCLoader.main(args);

        // one is longer than SQL_STMT holds, the other names more binds than REL_PARAM_NAME holds
        StringBuilder longer = new StringBuilder(select);
        StringBuilder binds = new StringBuilder(select);
        for (int i = 0; i < 200; i++) {
            longer.append(" and DATA_ID <> 'VALUE_").append(i).append("'\n");
        }
        for (int i = 0; i < 40; i++) {
            binds.append(" and DATA_ID <> :PARAMETER_WITH_A_LONG_NAME_").append(i).append("\n");
        }
        Files.write(tooLong.toPath(), longer.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(tooManyBinds.toPath(), binds.toString().getBytes(StandardCharsets.UTF_8));
        // The second load reads the same two files, now rewritten too large.
        CCLoader.main(args);

        // Both rows still hold the first text, so a statement that fails to store does not remove
        // or replace the earlier row.
        assertEquals(select, queryValue("select SQL_STMT from CODE_CODE where SQL_REF = 'SEL_KEPT_LONG'"));
        assertEquals(select, queryValue("select SQL_STMT from CODE_CODE where SQL_REF = 'SEL_KEPT_BINDS'"));
    }

    @Test
    public void clearRemovesTheLoadedStatementsAndKeepsTheShippedOnes() throws Exception {
        // This row has no CVSID, so CCClear treats it as loaded.
        update("insert into CODE_CODE (TAB_NAME, SQL_REF, SQL_STMT, VERSION) values ('TD_X', 'SEL_OLD', 'select 1 from dual', 1)");
        // The shipped rows are counted before the clear.
        String shipped = queryValue("select count(*) from CODE_CODE where CVSID = 'wade3.6'");

        CCClear.main(new String[] { "cen1" });

        assertNull(queryValue("select SQL_REF from CODE_CODE where TAB_NAME = 'TD_X'"));
        // After the clear the table holds exactly the shipped rows, so rows left by other tests
        // are gone as well.
        assertEquals(shipped, queryValue("select count(*) from CODE_CODE"));
    }
}
