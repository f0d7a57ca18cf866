/*
 * Finds the table names and bind-variable names in an Oracle SQL statement. tokenize first drops
 * string literals and comments and yields words, bind tokens and the characters ( ) , ;. Bind
 * names are collected straight from the tokens. For table names, scan walks one parenthesis level
 * at a time, recursing into each bracketed group, and hands every table clause to tableList. The
 * class keeps no mutable state, so the single instance can be shared.
 */
package com.valvalio.biz.codecode.syntax;

import com.valvalio.biz.codecode.syntax.interfaces.ISQLSyntaxAnalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Oracle SQL语法分析器：解析SQL语句引用的表名（{...}分表标记按原文保留）和绑定参数名（:NAME，引号内的不算）。
 * 无状态单例，可并发调用。
 */
public final class OracleSQLSyntaxAnalyzer implements ISQLSyntaxAnalyzer {

    private static final OracleSQLSyntaxAnalyzer instance = new OracleSQLSyntaxAnalyzer();

    /** Words that end a table reference, so they are never taken as a table or an alias. */
    private static final Set<String> CLAUSE_WORDS = new HashSet<String>(Arrays.asList("WHERE", "GROUP", "ORDER",
            "HAVING", "CONNECT", "START", "UNION", "INTERSECT", "MINUS", "EXCEPT", "ON", "USING", "JOIN", "LEFT",
            "RIGHT", "FULL", "INNER", "CROSS", "NATURAL", "OUTER", "FOR", "WITH", "SET", "VALUES", "SELECT",
            "PARTITION", "SAMPLE", "FETCH", "OFFSET", "LIMIT", "RETURNING", "PIVOT", "UNPIVOT", "AS", "WHEN", "THEN",
            "ELSE", "END", "AND", "OR", "INTO", "FROM"));

    private OracleSQLSyntaxAnalyzer() {
    }

    public static OracleSQLSyntaxAnalyzer getInstance() {
        return instance;
    }

    /**
     * Tokenizes in bindsOnly mode, so an unclosed "(" does not fail here, although an extra ")"
     * still throws. Example: "a = :X and b = :X and c = ':Y'" gives {X}, since the quoted text is
     * dropped and the set keeps each name once, in first-seen order.
     */
    public Set<String> extractParameters(String sql) throws Exception {
        Set<String> params = new LinkedHashSet<String>();
        for (String token : tokenize(sql, true)) {
            if (token.length() > 1 && token.charAt(0) == ':') {
                params.add(token.substring(1));
            }
        }
        return params;
    }

    public Set<String> extractTables(String sql) throws Exception {
        // Example: "select a from T1 t, (select b from T2) x where c = 1" gives {T1, T2}. The
        // subquery is scanned at its own level, and t and x are skipped as aliases.
        List<String> tokens = tokenize(sql, false);
        Set<String> tables = new LinkedHashSet<String>();
        scan(tokens, 0, tokens.size(), tables);
        return tables;
    }

    /** Scans tokens[from, to) that stand at one parenthesis level. */
    private void scan(List<String> tokens, int from, int to, Set<String> tables)
            throws Exception {
        // Each recursive call starts its own flag, so a SELECT inside brackets does not make a
        // FROM at the outer level count.
        boolean query = false; // a SELECT or DELETE at this level: only then is FROM a table clause
        int i = from;
        while (i < to) {
            String token = tokens.get(i);
            String word = token.toUpperCase();
            if ("(".equals(token)) {
                // Scans the bracket contents as a separate level, then resumes after the matching
                // ")".
                int close = closing(tokens, i, to);
                scan(tokens, i + 1, close, tables);
                i = close + 1;
            } else if ("SELECT".equals(word) || "DELETE".equals(word)) {
                query = true;
                i++;
            } else if (("FROM".equals(word) && query) || "JOIN".equals(word) || "INTO".equals(word)
                    || ("UPDATE".equals(word) && i == from)) {
                // tableList returns the index where the list stopped, for example at WHERE, and
                // scanning resumes from there.
                i = tableList(tokens, i + 1, to, tables);
            } else {
                i++;
            }
        }
    }

    /** Reads "table [alias], (subquery) [alias], ..." and returns the index after it. */
    private int tableList(List<String> tokens, int i, int to, Set<String> tables)
            throws Exception {
        while (i < to) {
            String token = tokens.get(i);
            if ("(".equals(token)) {
                int close = closing(tokens, i, to);
                scan(tokens, i + 1, close, tables);
                i = close + 1;
            } else if (isName(token)) {
                // A name directly followed by "(" is read as a function: its arguments are scanned
                // and the name itself is not added as a table.
                if (i + 1 < to && "(".equals(tokens.get(i + 1))) { // a table function, e.g. TABLE(...)
                    int close = closing(tokens, i + 1, to);
                    scan(tokens, i + 2, close, tables);
                    i = close + 1;
                } else {
                    tables.add(token);
                    i++;
                }
            } else {
                return i;
            }
            // An optional AS, then an optional alias that is any name not in CLAUSE_WORDS. In "T1
            // where", WHERE is not an alias.
            if (i < to && "AS".equalsIgnoreCase(tokens.get(i))) {
                i++;
            }
            if (i < to && isName(tokens.get(i))) { // alias
                i++;
            }
            // Only a comma continues the list; anything else ends it.
            if (i < to && ",".equals(tokens.get(i))) {
                i++;
            } else {
                return i;
            }
        }
        return i;
    }

    private static boolean isName(String token) {
        // Only tokens starting with a letter, underscore, "{" or a double quote can be names, so
        // ";" or a bind token ends a table list.
        char c = token.charAt(0);
        return (Character.isLetter(c) || c == '_' || c == '{' || c == '"')
                && !CLAUSE_WORDS.contains(token.toUpperCase());
    }

    /**
     * open must point at "(", so depth first becomes 1 and returns to 0 only at its matching ")".
     */
    private static int closing(List<String> tokens, int open, int to) throws Exception {
        int depth = 0;
        for (int i = open; i < to; i++) {
            if ("(".equals(tokens.get(i))) {
                depth++;
            } else if (")".equals(tokens.get(i)) && --depth == 0) {
                return i;
            }
        }
        throw new Exception("SQL语法错误: 括号不匹配");
    }

    /**
     * Splits the statement into words (names with {...} markers, dots and quoted names), bind
     * variables (:NAME), and the characters ( ) , ; . Literals and comments are dropped.
     */
    private static List<String> tokenize(String sql, boolean bindsOnly) throws Exception {
        List<String> tokens = new ArrayList<String>();
        int n = sql.length();
        int depth = 0;
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            // Example: 'it''s' is skipped as one literal, because a doubled quote stays inside it.
            if (c == '\'') { // string literal, '' is a quote inside it
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw new Exception("SQL语法错误: 字符串未结束");
                    }
                    if (sql.charAt(j) == '\'') {
                        if (j + 1 < n && sql.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                i = j + 1;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                // Stops at the newline without consuming it; the next pass drops it as an ignored
                // character.
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                // An unclosed block comment drops the rest of the statement.
                i = end < 0 ? n : end + 2;
            } else if (c == '"') {
                int end = sql.indexOf('"', i + 1);
                if (end < 0) {
                    throw new Exception("SQL语法错误: 引号未结束");
                }
                // wordEnd continues after the closing quote, so "SCH"."TAB" stays one token.
                int j = wordEnd(sql, end + 1);
                tokens.add(sql.substring(i, j));
                i = j;
            } else if (c == ':' && i + 1 < n && isWordChar(sql.charAt(i + 1)) && sql.charAt(i + 1) != '{') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) {
                    j++;
                }
                tokens.add(sql.substring(i, j));
                i = j;
            } else if (isWordChar(c)) {
                // Example: "SCH.T_{X}" stays one token, because dots, "$", "#" and "{...}" markers
                // belong to the word.
                int j = wordEnd(sql, i);
                tokens.add(sql.substring(i, j));
                i = j;
            } else {
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth < 0) {
                    // An extra ")" throws in both modes as soon as it is seen.
                    throw new Exception("SQL语法错误: 括号不匹配");
                }
                // Only these four characters are kept. Operators and other punctuation are
                // dropped.
                if (c == '(' || c == ')' || c == ',' || c == ';') {
                    tokens.add(String.valueOf(c));
                }
                i++;
            }
        }
        // An unclosed "(" fails only for table extraction.
        if (depth != 0 && !bindsOnly) {
            throw new Exception("SQL语法错误: 括号不匹配");
        }
        return tokens;
    }

    private static int wordEnd(String sql, int i) {
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '{') {
                int end = sql.indexOf('}', i);
                // A "{" with no "}" runs the word to the end of the statement.
                i = end < 0 ? n : end + 1;
            } else if (isWordChar(c) || c == '.') {
                i++;
            } else if (c == '"') {
                int end = sql.indexOf('"', i + 1);
                i = end < 0 ? n : end + 1;
            } else {
                break;
            }
        }
        return i;
    }

    private static boolean isWordChar(char c) {
        // "{" counts as a word character, so a word may begin with a marker.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '{';
    }
}
