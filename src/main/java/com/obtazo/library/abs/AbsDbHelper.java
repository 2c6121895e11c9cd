/*
 * Stores serializable models in one SQLite database shared by all helpers, one table per
 * getTabName, each row keyed by id and byUser with the Java-serialized model as its blob. The
 * table is created lazily on each helper's first database access. The context comes from
 * AbsApplication.getInstance, so it must be set before first use.
 */
package com.obtazo.library.abs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps models in one SQLite database, a table per getTabName(): each row is a serialized model
 * keyed by its id and the helper's byUser.
 */
public abstract class AbsDbHelper<T extends AbsDBModel>
{
	/**
	 * Shared by every subclass and instance; its version-1 callbacks are empty because tables are
	 * created in getDatabase.
	 */
	private static SQLiteOpenHelper openHelper;
	private final String byUser;
	private boolean tableReady;

	protected AbsDbHelper()
	{
		this("");
	}

	protected AbsDbHelper(String byUser)
	{
		// A null user becomes "", so it shares rows with a helper built without a user.
		this.byUser = byUser == null ? "" : byUser;
	}

	protected abstract String getTabName();

	private synchronized SQLiteDatabase getDatabase()
	{
		// The class lock guards creation of the shared open helper across instances; the method
		// lock guards this instance's tableReady.
		synchronized (AbsDbHelper.class)
		{
			if (openHelper == null)
			{
				openHelper = new SQLiteOpenHelper(AbsApplication.getInstance(), "obtazo_library.db", null, 1)
				{
					@Override
					public void onCreate(SQLiteDatabase db)
					{
					}

					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
					{
					}
				};
			}
		}
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// tableReady is per instance, so each new helper repeats the CREATE IF NOT EXISTS once,
		// which leaves an existing table untouched.
		if (!tableReady)
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS " + getTabName() + " (id TEXT NOT NULL, byUser TEXT NOT NULL, data BLOB, PRIMARY KEY (id, byUser))");
			tableReady = true;
		}
		return db;
	}

	/**
	 * Adds the model or replaces the row with its id.
	 */
	public void save(T model)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(model);
			out.close();
			ContentValues values = new ContentValues();
			values.put("id", model.getId());
			values.put("byUser", byUser);
			values.put("data", bytes.toByteArray());
			// The (id, byUser) primary key makes REPLACE overwrite an earlier row for the same
			// model and user.
			getDatabase().insertWithOnConflict(getTabName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch (Exception e)
		{
			// Any failure, such as a field that cannot be serialized, is only printed, and nothing
			// is stored.
			e.printStackTrace();
		}
	}

	/**
	 * @return the model with that id, or null
	 */
	@SuppressWarnings("unchecked")
	public T get(String id)
	{
		Cursor cursor = getDatabase().query(getTabName(), new String[]{"data"}, "id = ? AND byUser = ?", new String[]{id, byUser}, null, null, null);
		try
		{
			if (cursor.moveToFirst())
			{
				T model = (T) new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0))).readObject();
				// The model's byUser is set to this helper's, whatever the stored object held.
				model.byUser = byUser;
				return model;
			}
		}
		catch (Exception e)
		{
			// A blob that cannot be read back gives null, the same as a missing row.
			e.printStackTrace();
		}
		finally
		{
			cursor.close();
		}
		return null;
	}

	public void delete(String id)
	{
		getDatabase().delete(getTabName(), "id = ? AND byUser = ?", new String[]{id, byUser});
	}
}
