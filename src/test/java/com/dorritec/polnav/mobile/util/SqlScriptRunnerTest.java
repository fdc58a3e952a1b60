package com.dorritec.polnav.mobile.util;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqlScriptRunnerTest {
    @Test
    public void runsEachStatementOfAnUpgradeScript() {
        // A null path gives an in-memory database that exists only for this test.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The script mixes a block comment, a line comment inside a statement, a whole comment
        // line and CRLF line ends, so the runner must still find three statements.
        String script = "/* upgrade\r\n script */\r\n"
                + "CREATE TABLE T (A INTEGER, -- the value\r\n B TEXT);\r\n"
                + "-- a comment line\r\n"
                + "INSERT INTO T VALUES (1, 'x');\r\nINSERT INTO T VALUES (2, 'y');\r\n";
        SqlScriptRunner.executeScript(db, script);
        try (Cursor c = db.rawQuery("SELECT SUM(A), COUNT(B) FROM T", null)) {
            c.moveToFirst();
            // 1 + 2 = 3 and two non-null B values show that both inserts ran after the table was
            // created.
            assertEquals(3, c.getInt(0));
            assertEquals(2, c.getInt(1));
        }
    }
}
