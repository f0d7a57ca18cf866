// Stand-in for the framework class com.valvalio.database.rule.TableRuleContext (the framework itself is not available).
package com.valvalio.database.rule;

/** Split-table rules. This database has no split tables: every table is its own physical table. */
public final class TableRuleContext {

    private static final ISubTableRule UNSPLIT = new ISubTableRule() {
        public String getSplitTag() {
            return "";
        }

        public String getSubTable() {
            return "";
        }
    };

    private TableRuleContext() {
    }

    /** The rule of a base table: empty tag and sub table, so {@code {TABLE}} resolves to TABLE. */
    public static ISubTableRule getRule(String baseTable) {
        return UNSPLIT;
    }
}
