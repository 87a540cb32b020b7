/*
 * Runs a SQL script against a SQLite database in one transaction. The script can come from a
 * stream, a string, a raw resource or an asset, and every source is wrapped in a Scanner that is
 * handed to the Scanner overload, which does the work.
 */
package com.rennevia.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class ScriptRunner {

	public static void run(SQLiteDatabase db, InputStream is) {
		final Scanner scanner = new Scanner(is);
		run(db, scanner);
	}

	public static void run(SQLiteDatabase db, Scanner scanner) {
		db.beginTransaction();
		try {
			// Each ';' ends a statement, so execSQL never receives the separator itself.
			scanner.useDelimiter(";");
			while (scanner.hasNext()) {
				final String statement = scanner.next();

				// Blank text, such as the newline after the last ';', is not a statement.
				if (statement.trim().length() > 0) {
					db.execSQL(statement);
				}
			}
			// If any execSQL throws, this line is skipped and endTransaction rolls back every
			// statement run so far.
			db.setTransactionSuccessful();
		} finally {
			if (scanner != null) {
				scanner.close();
			}
			db.endTransaction();
		}
	}

	public static void run(SQLiteDatabase db, String script) {
		final Scanner scanner = new Scanner(script);
		run(db, scanner);
	}

	public static void run(SQLiteDatabase db, Context context, int scriptResId)
			throws IOException {
		final InputStream is = context.getResources()
				.openRawResource(scriptResId);
		run(db, is);
	}
	
	public static void run(SQLiteDatabase db, Context context, String scriptAssetsPath)
			throws IOException {
		final InputStream is = context.getAssets().open(scriptAssetsPath);
		run(db, is);
	}
}
