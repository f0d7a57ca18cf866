// Stand-in for the framework class com.valvalio.database.rule.ISubTableRule (the framework itself is not available).
package com.valvalio.database.rule;

/** How a split table's current physical name is built: base name + split tag + sub table. */
public interface ISubTableRule {

    String getSplitTag();

    String getSubTable();
}
