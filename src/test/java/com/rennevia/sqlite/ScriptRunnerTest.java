/*
 * Checks ScriptRunner on an in-memory database holding a one-column table. It covers several
 * statements per script, blank lines and a trailing newline, and rolling back every earlier
 * statement when one fails.
 */
package com.rennevia.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptRunnerTest {

	private SQLiteDatabase db;

	@Before
	public void open() {
		// A null path opens an in-memory database, so each test starts from the empty table made
		// here.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE t (a INTEGER)");
	}

	@After
	public void close() {
		db.close();
	}

	private int rows() {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM t", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void appliesEveryStatementOfTheScript() {
		// Inserting 1 and 2 and then multiplying by 10 gives 10 + 20 = 30. That sum holds only if
		// the UPDATE ran after both inserts.
		ScriptRunner.run(db, "INSERT INTO t VALUES (1);\nINSERT INTO t VALUES (2);\nUPDATE t SET a = a * 10;");
		assertEquals(2, rows());
		Cursor c = db.rawQuery("SELECT SUM(a) FROM t", null);
		c.moveToFirst();
		assertEquals(30, c.getInt(0));
		c.close();
	}

	@Test
	public void scriptEndingInANewlineAppliesAllItsStatements() {
		// The blank line between the statements and the trailing newline must not cost either
		// insert.
		ScriptRunner.run(db, "INSERT INTO t VALUES (1);\n\nINSERT INTO t VALUES (2);\n");
		assertEquals(2, rows());
	}

	@Test
	public void failingStatementRollsBackTheEarlierOnes() {
		try {
			// The third statement names a table that does not exist. Finding zero rows afterwards
			// means the two inserts before it were undone.
			ScriptRunner.run(db, "INSERT INTO t VALUES (1);INSERT INTO t VALUES (2);INSERT INTO missing VALUES (3);");
			fail("the failing statement should throw");
		} catch (SQLException expected) {
		}
		assertEquals(0, rows());
	}
}
