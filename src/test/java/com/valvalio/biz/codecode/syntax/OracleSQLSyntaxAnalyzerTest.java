/*
 * Checks the shared OracleSQLSyntaxAnalyzer: which tables a statement reads, which bind names it
 * uses, and that an unbalanced statement fails.
 */
package com.valvalio.biz.codecode.syntax;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

public class OracleSQLSyntaxAnalyzerTest {

    private final OracleSQLSyntaxAnalyzer analyzer = OracleSQLSyntaxAnalyzer.getInstance();

    /**
     * Set.equals compares contents only, so the order of the expected names does not matter.
     */
    private static Set<String> set(String... names) {
        return new LinkedHashSet<String>(Arrays.asList(names));
    }

    @Test
    public void tablesOfAListWithAliasesAndSplitTableMarkers() throws Exception {
        String sql = "SELECT a.STATIC_ID, b.USER_ID\nFROM TD_S_STATIC a, {TF_F_USER} b\nWHERE a.ID = b.ID";
        // The aliases a and b are dropped, and the split-table marker keeps its braces.
        assertEquals(set("TD_S_STATIC", "{TF_F_USER}"), analyzer.extractTables(sql));
    }

    @Test
    public void tablesOfSubqueriesAndJoinsButNotOfFunctions() throws Exception {
        String sql = "select x.*, extract(year from sysdate) y from (select t.* from TD_M_STAFF t where t.STAFF_ID in "
                + "(select STAFF_ID from TF_M_STAFFFUNCRIGHT where RIGHT_CODE = :RIGHT_CODE)) x "
                + "left join TD_M_DEPART d on x.DEPART_ID = d.DEPART_ID";
        // "from sysdate" inside extract(...) is not taken as a table. Subqueries and the join each
        // add theirs.
        assertEquals(set("TD_M_STAFF", "TF_M_STAFFFUNCRIGHT", "TD_M_DEPART"), analyzer.extractTables(sql));
    }

    @Test
    public void bindNamesOutsideQuotedText() throws Exception {
        String sql = "select 1 from T where A = :A and B = to_char(sysdate, 'HH24:MI:SS') and C = ':NOT' || :C and D = :A";
        // Colons inside quoted text, as in 'HH24:MI:SS' and ':NOT', are not binds. :A used twice
        // counts once.
        assertEquals(set("A", "C"), analyzer.extractParameters(sql));
    }

    @Test(expected = Exception.class)
    public void unbalancedStatementIsASyntaxError() throws Exception {
        // The missing closing parenthesis makes extractTables throw.
        analyzer.extractTables("select x from T where (a = 1");
    }
}
