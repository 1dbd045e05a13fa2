/*
 * Loads a language's id and name from the database, keyed by an abbreviation set beforehand.
 */
package app.rhythm;

import android.content.Context;
import android.database.Cursor;

import database.DatabaseManager;

public class Language 
{
	private int id;
	private String name;
	private String abbreviation;
	
	/**
	 * setAbbreviation must be called first. If no row matches, id keeps its previous value, which
	 * is 0 for a new instance.
	 */
	public void loadByAbbreviation(Context context)
	{
		DatabaseManager mgr = new DatabaseManager(context);
		Cursor c = mgr.getLanguage(abbreviation);
		if (c != null && c.moveToFirst()) {
			id = c.getInt(c.getColumnIndexOrThrow("_id"));
			name = c.getString(c.getColumnIndexOrThrow("name"));
			abbreviation = c.getString(c.getColumnIndexOrThrow("abr"));
		}
		if (c != null) c.close();
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public int getId() {
		return id;
	}
}
