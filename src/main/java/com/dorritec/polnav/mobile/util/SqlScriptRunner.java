/*
 * Runs a multi-statement SQL script against an SQLite database. splitStatements removes comments
 * and cuts the text into statements, and executeStatements passes each non-empty one to execSQL in
 * order. Because execSQL throws on a failing statement, the statements after it are not run.
 */
package com.dorritec.polnav.mobile.util;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SqlScriptRunner {
    private SqlScriptRunner() {
    }

    private static void executeStatements(SQLiteDatabase db, Iterable<String> stmts) {
        for (String stmt : stmts) {
            if (!TextUtils.isEmpty(stmt)) {
                db.execSQL(stmt);
            }
        }
    }

    public static void executeScript(SQLiteDatabase db, String query) {
        executeStatements(db, splitStatements(query));
    }

    private static List<String> splitStatements(String query) {
        StringBuilder sb = new StringBuilder();
        int queryLength = query.length();
        int lastIndex = queryLength - 1;
        boolean match = false;

        for (int i = 0; i < queryLength; ++i) {
            char c = query.charAt(i);
            char nextC = i < lastIndex ? query.charAt(i + 1) : 0;
            if (match) {
                if (c == '*' && nextC == '/') {
                    ++i;
                    match = false;
                }
            } else if (c == '/' && nextC == '*') {
                ++i;
                match = true;
            } else {
                sb.append(c);
            }
        }

        List<String> result = new ArrayList<String>();
        StringBuilder statement = new StringBuilder();

        for (String line : TextUtils.split(sb.toString(), "\n")) {
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // Text after "--" is cut from each line. A statement is emitted only when a kept line
            // ends with ';', so trailing text without a semicolon is never executed. Example:
            // "INSERT INTO t\nVALUES (1); -- x" yields the single statement "INSERT INTO t\nVALUES
            // (1);\n".
            int commentStartIdx = line.indexOf("--");
            if (commentStartIdx == -1) {
                line = line.trim();
            } else {
                line = line.substring(0, commentStartIdx).trim();
            }
            if (line.length() > 0) {
                statement.append(line);
                statement.append('\n');
                if (line.charAt(line.length() - 1) == ';') {
                    result.add(statement.toString());
                    statement.setLength(0);
                }
            }
        }
        return result;
    }
}
