/*
 * Serves media store requests in tests from an in-memory list. add stores a row of column/value
 * pairs and returns a files Uri whose id is the row's 1-based position. query and file look rows
 * up by that id. call answers any method by adding a row whose data column is the argument and
 * returning its Uri under EXTRA_STREAM; this is how a scanned path becomes an item. install
 * registers the provider under the media store authority, and insert, update and delete change
 * nothing.
 */
package com.obtazo.library.manager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.*;

/** The device's media store: items of given columns at content://media/external/file/<n>; a scanned file becomes one. */
public final class DeviceMediaStore extends ContentProvider {
	private final List<Map<String, Object>> items = new ArrayList<>();

	public static DeviceMediaStore install() {
		return Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
	}

	/**
	 * Arguments must come in column, value pairs. For example, a first add(DATA, "/x.jpg") returns
	 * .../external/file/1.
	 */
	public Uri add(Object... columnsAndValues) {
		Map<String, Object> item = new HashMap<>();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			item.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		items.add(item);
		return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), items.size());
	}

	/** Where a file: or media store Uri writes to. */
	public File file(Uri uri) {
		// For a media Uri, the id minus one indexes items, so an id that add never returned
		// throws.
		return new File("file".equals(uri.getScheme()) ? uri.getPath() : (String) items.get((int) ContentUris.parseId(uri) - 1).get(MediaStore.MediaColumns.DATA));
	}

	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, add(MediaStore.MediaColumns.DATA, arg));
		return out;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		long id = ContentUris.parseId(uri);
		// A row is returned only for ids from 1 to the item count on a path with a file segment;
		// anything else gets an empty cursor with the requested columns. A requested column the
		// item lacks comes back null.
		if (uri.getPathSegments().contains("file") && id > 0 && id <= items.size()) {
			MatrixCursor.RowBuilder row = cursor.newRow();
			for (String column : projection) {
				row.add(items.get((int) id - 1).get(column));
			}
		}
		return cursor;
	}

	public boolean onCreate() { return true; }
	public String getType(Uri uri) { return null; }
	public Uri insert(Uri uri, ContentValues values) { return null; }
	public int delete(Uri uri, String selection, String[] args) { return 0; }
	public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
