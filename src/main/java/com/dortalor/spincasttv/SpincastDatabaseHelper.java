/*
 * Keeps a local SQLite cache of catalog data in eight tables: payload_data key-value entries,
 * category_index, video_index, and the five lists livechannel_index, listnew_index,
 * listpopular_index, favorites_index and adtimeline_index. Every upsert method follows one pattern
 * inside a single transaction: an UPDATE keyed on the row's identity, then an INSERT only when
 * that UPDATE touched no rows. Readers either copy one or two columns into a list and close their
 * cursor, or return an open cursor that the caller then owns and must close. The delete methods
 * and upsertPayloadData announce changes on the table's content URI through the stored Context's
 * ContentResolver, so observers can requery.
 */
package com.dortalor.spincasttv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class SpincastDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Set once in the constructor and used only to reach the ContentResolver for change
	 * notifications.
	 */
	public Context context;

	public SpincastDatabaseHelper(Context context) {
		// Schema version 3 drives onUpgrade. An existing file created at version 1 or 2 reaches
		// onUpgrade with that oldVersion. The null factory makes the platform use its default
		// cursor factory.
		super(context, "spincast_tv", null, 3);

		this.context = context;
	}

	/**
	 * Removes every adtimeline_index row whose video_id matches. video_id has no uniqueness
	 * constraint, so any duplicates go together. A miss is not an error: the logged count is 0 and
	 * observers are still notified.
	 */
	public void deleteAdTimelineIndex(String videoId) {
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.beginTransaction();

		String selectString = "DELETE FROM adtimeline_index WHERE video_id = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		// bindString rejects a null argument, so callers must pass a non-null id.
		statement.bindString(1, videoId);

		// executeUpdateDelete returns the number of rows removed; here that count feeds only the
		// log line.
		Integer rowCount = statement.executeUpdateDelete();

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();

		// The URI is built after the transaction ends so listeners never see it before the
		// delete commits.
		Uri uri = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/adtimeline_index");
		context.getContentResolver().notifyChange(uri, null);

		Log.i("SQLiteDB", "deleteAdTimelineIndex rows deleted " + rowCount);
	}

	/**
	 * Matches on category_id alone, so every action type, priority and title stored under that id
	 * is removed. video_index rows that carry the same category_id are not touched.
	 */
	public void deleteCategoryIndex(String categoryId) {
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.beginTransaction();

		String selectString = "DELETE FROM category_index WHERE category_id = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		statement.bindString(1, categoryId);

		Integer rowCount = statement.executeUpdateDelete();

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();

		Uri uri = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/category_index");
		context.getContentResolver().notifyChange(uri, null);

		Log.i("SQLiteDB", "deleteCategoryIndex rows deleted " + rowCount);
	}

	/**
	 * Same delete-then-notify sequence as the other index deletes, applied to favorites_index by
	 * video_id.
	 */
	public void deleteFavoritesIndex(String videoId) {
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.beginTransaction();

		String selectString = "DELETE FROM favorites_index WHERE video_id = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		statement.bindString(1, videoId);

		Integer rowCount = statement.executeUpdateDelete();

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();

		Uri uri = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/favorites_index");
		context.getContentResolver().notifyChange(uri, null);

		Log.i("SQLiteDB", "deleteFavoritesIndex rows deleted " + rowCount);
	}

	/**
	 * Removes all listnew_index rows for the video_id and notifies that table's URI even when
	 * nothing matched.
	 */
	public void deleteListNewIndex(String videoId) {
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.beginTransaction();

		String selectString = "DELETE FROM listnew_index WHERE video_id = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		statement.bindString(1, videoId);

		Integer rowCount = statement.executeUpdateDelete();

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();

		Uri uri = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/listnew_index");
		context.getContentResolver().notifyChange(uri, null);

		Log.i("SQLiteDB", "deleteListNewIndex rows deleted " + rowCount);
	}

	/**
	 * Removes all listpopular_index rows for the video_id and notifies that table's URI even when
	 * nothing matched.
	 */
	public void deleteListPopularIndex(String videoId) {
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.beginTransaction();

		String selectString = "DELETE FROM listpopular_index WHERE video_id = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		statement.bindString(1, videoId);

		Integer rowCount = statement.executeUpdateDelete();

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();

		Uri uri = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/listpopular_index");
		context.getContentResolver().notifyChange(uri, null);

		Log.i("SQLiteDB", "deleteListPopularIndex rows deleted " + rowCount);
	}

	/**
	 * Removes all livechannel_index rows for the video_id and notifies that table's URI even when
	 * nothing matched.
	 */
	public void deleteLiveChannelIndex(String videoId) {
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.beginTransaction();

		String selectString = "DELETE FROM livechannel_index WHERE video_id = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		statement.bindString(1, videoId);

		Integer rowCount = statement.executeUpdateDelete();

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();

		Uri uri = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/livechannel_index");
		context.getContentResolver().notifyChange(uri, null);

		Log.i("SQLiteDB", "deleteLiveChannelIndex rows deleted " + rowCount);
	}

	/**
	 * Needs both keys, the same pair getVideoCategoryAssets returns. A video listed under two
	 * categories loses only the row for the category given here.
	 */
	public void deleteVideoIndex(String categoryId, String videoAsset) {
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.beginTransaction();

		String selectString = "DELETE FROM video_index WHERE category_id = ? AND video_asset = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		statement.bindString(1, categoryId);
		statement.bindString(2, videoAsset);

		Integer rowCount = statement.executeUpdateDelete();

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();

		Uri uri = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/video_index");
		context.getContentResolver().notifyChange(uri, null);

		Log.i("SQLiteDB", "deleteVideoIndex rows deleted " + rowCount);
	}

	/**
	 * Copies every video_id in storage order, since there is no ORDER BY. These are the keys
	 * deleteAdTimelineIndex takes. An empty table yields an empty list, never null.
	 */
	public ArrayList<String> getAdTimelineVideoIds() {
		ArrayList<String> id = new ArrayList<String>();

		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT video_id FROM adtimeline_index;";

		Cursor cursor = sqlDb.rawQuery(selectString, null);

		while (cursor.moveToNext()) {
			id.add(cursor.getString(0));
		}

		cursor.close();

		return id;
	}

	/**
	 * The caller owns the returned cursor and must close it. Columns come in the listed order, so
	 * index 0 is _id and index 7 is updated_at. A leading _id column is what CursorAdapter
	 * requires.
	 */
	public Cursor getAdTimelineRows() {
		SQLiteDatabase sqlDb = getReadableDatabase();

		// updated_at is a TEXT column, so DESC compares characters. The list is newest-first only
		// when every value uses one fixed-width, most-significant-first format.
		String selectString = "SELECT _id, video_id, video_title, video_subtitle, video_thumb, video_asset, video_cta, updated_at FROM adtimeline_index ORDER BY updated_at DESC;";

		return sqlDb.rawQuery(selectString, null);
	}

	/**
	 * Returns every category_id, including repeats when the same id was stored with different
	 * titles or action types.
	 */
	public ArrayList<String> getCategoryIds() {
		ArrayList<String> id = new ArrayList<String>();

		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT category_id FROM category_index;";

		Cursor cursor = sqlDb.rawQuery(selectString, null);

		while (cursor.moveToNext()) {
			id.add(cursor.getString(0));
		}

		cursor.close();

		return id;
	}

	/**
	 * Keeps only rows whose action type is exactly 'menu', sorted by title. Each array is
	 * {category_id, category_title}.
	 */
	public ArrayList<String[]> getMenuCategories() {
		ArrayList<String[]> category = new ArrayList<String[]>();

		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT category_id, category_title FROM category_index WHERE category_action_type ='menu' ORDER BY category_title;";

		Cursor cursor = sqlDb.rawQuery(selectString, null);

		while (cursor.moveToNext()) {
			category.add(new String[] { cursor.getString(0), cursor.getString(1) });
		}

		cursor.close();

		return category;
	}

	/**
	 * Copies every favorites_index video_id into a new list and closes the cursor before
	 * returning.
	 */
	public ArrayList<String> getFavoriteVideoIds() {
		ArrayList<String> id = new ArrayList<String>();

		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT video_id FROM favorites_index;";

		Cursor cursor = sqlDb.rawQuery(selectString, null);

		while (cursor.moveToNext()) {
			id.add(cursor.getString(0));
		}

		cursor.close();

		return id;
	}

	/**
	 * Same shape as getAdTimelineRows: eight columns with video_cta at index 6 and updated_at at
	 * index 7, and the caller closes the cursor.
	 */
	public Cursor getFavoritesRows() {
		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT _id, video_id, video_title, video_subtitle, video_thumb, video_asset, video_cta, updated_at FROM favorites_index ORDER BY updated_at DESC;";

		return sqlDb.rawQuery(selectString, null);
	}

	/**
	 * Copies every listnew_index video_id into a new list and closes the cursor before returning.
	 */
	public ArrayList<String> getListNewVideoIds() {
		ArrayList<String> id = new ArrayList<String>();

		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT video_id FROM listnew_index;";

		Cursor cursor = sqlDb.rawQuery(selectString, null);

		while (cursor.moveToNext()) {
			id.add(cursor.getString(0));
		}

		cursor.close();

		return id;
	}

	/**
	 * Seven columns with no video_cta, so updated_at sits at index 6 here, unlike the favorites
	 * and ad timeline cursors.
	 */
	public Cursor getListNewRows() {
		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT _id, video_id, video_title, video_subtitle, video_thumb, video_asset, updated_at FROM listnew_index ORDER BY updated_at DESC;";

		return sqlDb.rawQuery(selectString, null);
	}

	@Override
	public void onCreate(SQLiteDatabase sqlDb) {
		// Every statement uses IF NOT EXISTS, which lets onOpen and onUpgrade rerun this method
		// safely. Existing tables and their rows are kept, and only absent tables are created.
		// Each table gets an autoincrement _id and a timestamp defaulting to the insert time.
		String createString;

		// payload
		createString = "CREATE TABLE IF NOT EXISTS payload_data ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "payload_key TEXT, "
				+ "payload_value TEXT, "
				+ "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
				+ ");";

		// payload_key has no unique constraint. upsertPayloadData keeps a single row per key by
		// updating before it inserts.
		sqlDb.execSQL(createString);

		// categories
		createString = "CREATE TABLE IF NOT EXISTS category_index ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "category_id TEXT, "
				+ "category_action_type TEXT, "
				+ "category_list_priority_level INTEGER, "
				+ "category_title TEXT, "
				+ "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
				+ ");";

		// The priority level is bound as text by the upsert methods. INTEGER affinity converts
		// numeric text such as "5" to the integer 5 when it is stored and compared.
		sqlDb.execSQL(createString);

		// video index
		createString = "CREATE TABLE IF NOT EXISTS video_index ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "category_id TEXT, "
				+ "category_action_type TEXT, "
				+ "category_list_priority_level INTEGER, "
				+ "category_title TEXT, "
				+ "video_entry_type TEXT, "
				+ "video_title TEXT, "
				+ "video_subtitle TEXT, "
				+ "video_thumb TEXT, "
				+ "video_asset TEXT, "
				+ "video_urls TEXT, "
				+ "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
				+ ");";

		// Repeats the category fields on every video row, so category queries over video_index
		// need no join with category_index.
		sqlDb.execSQL(createString);

		// livechannel index
		createString = "CREATE TABLE IF NOT EXISTS livechannel_index ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "video_id TEXT, "
				+ "video_title TEXT, "
				+ "video_subtitle TEXT, "
				+ "video_thumb TEXT, "
				+ "video_asset TEXT, "
				+ "updated_at TEXT, "
				+ "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
				+ ");";

		// livechannel_index, listnew_index and listpopular_index share this seven-field shape, and
		// each keeps updated_at as text.
		sqlDb.execSQL(createString);

		// listnew index
		createString = "CREATE TABLE IF NOT EXISTS listnew_index ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "video_id TEXT, "
				+ "video_title TEXT, "
				+ "video_subtitle TEXT, "
				+ "video_thumb TEXT, "
				+ "video_asset TEXT, "
				+ "updated_at TEXT, "
				+ "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
				+ ");";

		sqlDb.execSQL(createString);

		// listpopular index
		createString = "CREATE TABLE IF NOT EXISTS listpopular_index ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "video_id TEXT, "
				+ "video_title TEXT, "
				+ "video_subtitle TEXT, "
				+ "video_thumb TEXT, "
				+ "video_asset TEXT, "
				+ "updated_at TEXT, "
				+ "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
				+ ");";

		sqlDb.execSQL(createString);

		// favorites index
		createString = "CREATE TABLE IF NOT EXISTS favorites_index ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "video_id TEXT, "
				+ "video_title TEXT, "
				+ "video_subtitle TEXT, "
				+ "video_thumb TEXT, "
				+ "video_asset TEXT, "
				+ "video_cta TEXT, "
				+ "updated_at TEXT, "
				+ "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
				+ ");";

		// favorites_index and adtimeline_index add video_cta, which the other three list tables
		// lack.
		sqlDb.execSQL(createString);

		// adtimeline index
		createString = "CREATE TABLE IF NOT EXISTS adtimeline_index ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "video_id TEXT, "
				+ "video_title TEXT, "
				+ "video_subtitle TEXT, "
				+ "video_thumb TEXT, "
				+ "video_asset TEXT, "
				+ "video_cta TEXT, "
				+ "updated_at TEXT, "
				+ "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
				+ ");";

		sqlDb.execSQL(createString);
	}

	@Override
	public void onOpen(SQLiteDatabase sqlDb) {
		// onOpen runs on every open, after any onCreate or onUpgrade. Rerunning onCreate here
		// recreates any table absent from an existing file while leaving present ones untouched.
		onCreate(sqlDb);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqlDb, int oldVersion, int newVersion) {
		// Handles upgrades only from versions 1 and 2. Any other oldVersion throws, and the
		// database open fails. That includes a higher schema number set in the constructor without
		// a matching case here.
		switch(oldVersion) {
			case 1:
				// From version 1, only these three tables are dropped. Any other table is created
				// afterwards by onCreate if it is absent.
				sqlDb.execSQL("DROP TABLE IF EXISTS payload_data;");
				sqlDb.execSQL("DROP TABLE IF EXISTS category_index;");
				sqlDb.execSQL("DROP TABLE IF EXISTS video_index;");

				break;
			case 2:
				// From version 2, all eight tables are dropped, so every cached row is discarded
				// and the tables come back empty.
				sqlDb.execSQL("DROP TABLE IF EXISTS payload_data;");
				sqlDb.execSQL("DROP TABLE IF EXISTS category_index;");
				sqlDb.execSQL("DROP TABLE IF EXISTS video_index;");
				sqlDb.execSQL("DROP TABLE IF EXISTS livechannel_index;");
				sqlDb.execSQL("DROP TABLE IF EXISTS listnew_index;");
				sqlDb.execSQL("DROP TABLE IF EXISTS listpopular_index;");
				sqlDb.execSQL("DROP TABLE IF EXISTS favorites_index;");
				sqlDb.execSQL("DROP TABLE IF EXISTS adtimeline_index;");

				break;
			default:
				throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
		}

		// Rebuilds the dropped tables empty. Without this call they would stay missing until
		// onOpen's onCreate pass.
		onCreate(sqlDb);
	}

	public ArrayList<String> getListPopularVideoIds() {
		ArrayList<String> id = new ArrayList<String>();

		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT video_id FROM listpopular_index;";

		Cursor cursor = sqlDb.rawQuery(selectString, null);

		while (cursor.moveToNext()) {
			id.add(cursor.getString(0));
		}

		cursor.close();

		return id;
	}

	public Cursor getListPopularRows() {
		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT _id, video_id, video_title, video_subtitle, video_thumb, video_asset, updated_at FROM listpopular_index ORDER BY updated_at DESC;";

		return sqlDb.rawQuery(selectString, null);
	}

	public Cursor getLiveChannelRows() {
		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT _id, video_id, video_title, video_subtitle, video_thumb, video_asset, updated_at FROM livechannel_index ORDER BY updated_at DESC;";

		return sqlDb.rawQuery(selectString, null);
	}

	public ArrayList<String> getLiveChannelVideoIds() {
		ArrayList<String> id = new ArrayList<String>();

		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT video_id FROM livechannel_index;";

		Cursor cursor = sqlDb.rawQuery(selectString, null);

		while (cursor.moveToNext()) {
			id.add(cursor.getString(0));
		}

		cursor.close();

		return id;
	}

	/**
	 * Returns the first matching row's value, or an empty string when the lookup fails. Callers
	 * cannot tell an absent key from a stored empty value.
	 */
	public String getPayloadValue(String payloadKey) {
		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT payload_value FROM payload_data WHERE payload_key = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		statement.bindString(1, payloadKey);

		String payloadValue = "";

		try {
			// simpleQueryForString reads the first column of the first row. When no row matches it
			// throws SQLiteDoneException, which the catch below absorbs, leaving payloadValue as
			// "".
			payloadValue = statement.simpleQueryForString();
		}
		catch (Exception ignored) {}

		return payloadValue;
	}

	/**
	 * Picks up to 25 rows in random order, or fewer if fewer qualify. Rows with a NULL
	 * category_title are excluded too, because a comparison with NULL never passes.
	 */
	public Cursor getRandomVideos() {
		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT _id, category_id, category_action_type, category_list_priority_level, category_title, video_entry_type, video_title, video_subtitle, video_thumb, video_asset, video_urls FROM video_index WHERE video_entry_type = 'Video' AND category_title <> 'Live Television' ORDER BY RANDOM() LIMIT 25;";

		return sqlDb.rawQuery(selectString, null);
	}

	/**
	 * Returns every {category_id, video_asset} pair in video_index, whatever the entry type. That
	 * is exactly the key pair deleteVideoIndex matches on.
	 */
	public ArrayList<String[]> getVideoCategoryAssets() {
		ArrayList<String[]> category = new ArrayList<>();

		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT category_id, video_asset FROM video_index;";

		Cursor cursor = sqlDb.rawQuery(selectString, null);

		while (cursor.moveToNext()) {
			category.add(new String[] { cursor.getString(0), cursor.getString(1) });
		}

		cursor.close();

		return category;
	}

	/**
	 * Uses a bound selection argument rather than string concatenation. The results are limited to
	 * 'Video' entries and sorted by title, and the caller must close the cursor.
	 */
	public Cursor getVideosByCategory(String categoryId) {
		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT _id, category_id, category_action_type, category_list_priority_level, category_title, video_entry_type, video_title, video_subtitle, video_thumb, video_asset, video_urls FROM video_index WHERE video_entry_type = 'Video' AND category_id = ? ORDER BY video_title;";

		return sqlDb.rawQuery(selectString, new String[] { categoryId });
	}

	/**
	 * Overwrites every row with this video_id and refreshes its timestamp; only when no row
	 * matched does it insert. Example: two calls with the same id give one row, because the first
	 * call inserts (rowCount 0) and the second updates it (rowCount 1). Both steps share one
	 * transaction and commit together.
	 */
	public void upsertAdTimelineIndex(String videoId,
			  String videoTitle,
			  String videoSubtitle,
			  String videoThumb,
			  String videoAsset,
			  String videoCta,
			  String updatedAt) {
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.beginTransaction();

		String selectString = "UPDATE adtimeline_index SET video_title = ?, video_subtitle = ?, video_thumb = ?, video_asset = ?, video_cta = ?, updated_at = ?, timestamp = CURRENT_TIMESTAMP WHERE video_id = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		statement.bindString(1, videoTitle);
		statement.bindString(2, videoSubtitle);
		statement.bindString(3, videoThumb);
		statement.bindString(4, videoAsset);
		statement.bindString(5, videoCta);
		statement.bindString(6, updatedAt);
		statement.bindString(7, videoId);

		// A zero count is the signal to insert. Without this check, repeated calls would pile up
		// duplicate rows for the same video_id.
		Integer rowCount = statement.executeUpdateDelete();

		if (rowCount == 0) {
			String insertString = "INSERT INTO adtimeline_index (video_id, video_title, video_subtitle, video_thumb, video_asset, video_cta, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?);";

			statement = sqlDb.compileStatement(insertString);
			statement.bindString(1, videoId);
			statement.bindString(2, videoTitle);
			statement.bindString(3, videoSubtitle);
			statement.bindString(4, videoThumb);
			statement.bindString(5, videoAsset);
			statement.bindString(6, videoCta);
			statement.bindString(7, updatedAt);

			Long rowInserted = statement.executeInsert();

			Log.i("SQLiteDB", "insertAdTimelineIndex row inserted " + rowInserted);
		}

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();
	}

	/**
	 * Matches on all four fields, so only an identical category has its timestamp refreshed. Any
	 * difference, such as a new title for the same id, inserts a second row, and the old one keeps
	 * its older timestamp.
	 */
	public void upsertCategoryIndex(String categoryId, String actionType, Integer priority, String title) {
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.beginTransaction();

		String selectString = "UPDATE category_index SET timestamp = CURRENT_TIMESTAMP WHERE category_id = ? AND category_action_type = ? AND category_list_priority_level = ? AND category_title = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		statement.bindString(1, categoryId);
		statement.bindString(2, actionType);
		// Priority is sent as its decimal string. A null priority throws NullPointerException here
		// before anything is written.
		statement.bindString(3, priority.toString());
		statement.bindString(4, title);

		Integer rowCount = statement.executeUpdateDelete();

		if (rowCount == 0) {
			String insertString = "INSERT INTO category_index (category_id, category_action_type, category_list_priority_level, category_title) VALUES (?, ?, ?, ?);";

			statement = sqlDb.compileStatement(insertString);
			statement.bindString(1, categoryId);
			statement.bindString(2, actionType);
			statement.bindString(3, priority.toString());
			statement.bindString(4, title);

			Long rowInserted = statement.executeInsert();

			Log.i("SQLiteDB", "insertCategoryIndex row inserted " + rowInserted);
		}

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();
	}

	/**
	 * Same update-or-insert flow as upsertAdTimelineIndex, applied to favorites_index with
	 * video_cta included.
	 */
	public void upsertFavoritesIndex(String videoId,
			  String videoTitle,
			  String videoSubtitle,
			  String videoThumb,
			  String videoAsset,
			  String videoCta,
			  String updatedAt) {
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.beginTransaction();

		String selectString = "UPDATE favorites_index SET video_title = ?, video_subtitle = ?, video_thumb = ?, video_asset = ?, video_cta = ?, updated_at = ?, timestamp = CURRENT_TIMESTAMP WHERE video_id = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		statement.bindString(1, videoTitle);
		statement.bindString(2, videoSubtitle);
		statement.bindString(3, videoThumb);
		statement.bindString(4, videoAsset);
		statement.bindString(5, videoCta);
		statement.bindString(6, updatedAt);
		statement.bindString(7, videoId);

		Integer rowCount = statement.executeUpdateDelete();

		if (rowCount == 0) {
			String insertString = "INSERT INTO favorites_index (video_id, video_title, video_subtitle, video_thumb, video_asset, video_cta, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?);";

			statement = sqlDb.compileStatement(insertString);
			statement.bindString(1, videoId);
			statement.bindString(2, videoTitle);
			statement.bindString(3, videoSubtitle);
			statement.bindString(4, videoThumb);
			statement.bindString(5, videoAsset);
			statement.bindString(6, videoCta);
			statement.bindString(7, updatedAt);

			Long rowInserted = statement.executeInsert();

			Log.i("SQLiteDB", "insertFavoritesIndex row inserted " + rowInserted);
		}

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();
	}

	/**
	 * Update-or-insert on listnew_index keyed by video_id. It has six fields because this table
	 * has no video_cta.
	 */
	public void upsertListNewIndex(String videoId,
                                  String videoTitle,
                                  String videoSubtitle,
                                  String videoThumb,
                                  String videoAsset,
                                  String updatedAt) {
        SQLiteDatabase sqlDb = getWritableDatabase();
        sqlDb.beginTransaction();

        String selectString = "UPDATE listnew_index SET video_title = ?, video_subtitle = ?, video_thumb = ?, video_asset = ?, updated_at = ?, timestamp = CURRENT_TIMESTAMP WHERE video_id = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		statement.bindString(1, videoTitle);
		statement.bindString(2, videoSubtitle);
		statement.bindString(3, videoThumb);
		statement.bindString(4, videoAsset);
		statement.bindString(5, updatedAt);
		statement.bindString(6, videoId);

		Integer rowCount = statement.executeUpdateDelete();

		if (rowCount == 0) {
			String insertString = "INSERT INTO listnew_index (video_id, video_title, video_subtitle, video_thumb, video_asset, updated_at) VALUES (?, ?, ?, ?, ?, ?);";

			statement = sqlDb.compileStatement(insertString);
			statement.bindString(1, videoId);
			statement.bindString(2, videoTitle);
			statement.bindString(3, videoSubtitle);
			statement.bindString(4, videoThumb);
			statement.bindString(5, videoAsset);
			statement.bindString(6, updatedAt);

			Long rowInserted = statement.executeInsert();

			Log.i("SQLiteDB", "insertListNewIndex row inserted " + rowInserted);
		}

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();
    }

	/**
	 * Update-or-insert on listpopular_index keyed by video_id, with the same binding layout as
	 * upsertListNewIndex.
	 */
	public void upsertListPopularIndex(String videoId,
									   String videoTitle,
									   String videoSubtitle,
									   String videoThumb,
									   String videoAsset,
									   String updatedAt) {
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.beginTransaction();

		String selectString = "UPDATE listpopular_index SET video_title = ?, video_subtitle = ?, video_thumb = ?, video_asset = ?, updated_at = ?, timestamp = CURRENT_TIMESTAMP WHERE video_id = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		statement.bindString(1, videoTitle);
		statement.bindString(2, videoSubtitle);
		statement.bindString(3, videoThumb);
		statement.bindString(4, videoAsset);
		statement.bindString(5, updatedAt);
		statement.bindString(6, videoId);

		Integer rowCount = statement.executeUpdateDelete();

		if (rowCount == 0) {
			String insertString = "INSERT INTO listpopular_index (video_id, video_title, video_subtitle, video_thumb, video_asset, updated_at) VALUES (?, ?, ?, ?, ?, ?);";

			statement = sqlDb.compileStatement(insertString);
			statement.bindString(1, videoId);
			statement.bindString(2, videoTitle);
			statement.bindString(3, videoSubtitle);
			statement.bindString(4, videoThumb);
			statement.bindString(5, videoAsset);
			statement.bindString(6, updatedAt);

			Long rowInserted = statement.executeInsert();

			Log.i("SQLiteDB", "insertListPopularIndex row inserted " + rowInserted);
		}

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();
	}

	/**
	 * Update-or-insert on livechannel_index keyed by video_id, with the same binding layout as
	 * upsertListNewIndex.
	 */
	public void upsertLiveChannelIndex(String videoId,
									   String videoTitle,
									   String videoSubtitle,
									   String videoThumb,
									   String videoAsset,
									   String updatedAt) {
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.beginTransaction();

		String selectString = "UPDATE livechannel_index SET video_title = ?, video_subtitle = ?, video_thumb = ?, video_asset = ?, updated_at = ?, timestamp = CURRENT_TIMESTAMP WHERE video_id = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		statement.bindString(1, videoTitle);
		statement.bindString(2, videoSubtitle);
		statement.bindString(3, videoThumb);
		statement.bindString(4, videoAsset);
		statement.bindString(5, updatedAt);
		statement.bindString(6, videoId);

		Integer rowCount = statement.executeUpdateDelete();

		if (rowCount == 0) {
			String insertString = "INSERT INTO livechannel_index (video_id, video_title, video_subtitle, video_thumb, video_asset, updated_at) VALUES (?, ?, ?, ?, ?, ?);";

			statement = sqlDb.compileStatement(insertString);
			statement.bindString(1, videoId);
			statement.bindString(2, videoTitle);
			statement.bindString(3, videoSubtitle);
			statement.bindString(4, videoThumb);
			statement.bindString(5, videoAsset);
			statement.bindString(6, updatedAt);

			Long rowInserted = statement.executeInsert();

			Log.i("SQLiteDB", "insertLiveChannelIndex row inserted " + rowInserted);
		}

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();
	}

	/**
	 * Keeps one value per key: the UPDATE replaces the value for an existing key, and only a miss
	 * inserts. Unlike the other upserts, it notifies observers afterwards.
	 */
	public void upsertPayloadData(String payloadKey, String payloadValue) {
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.beginTransaction();

		String selectString = "UPDATE payload_data SET payload_value = ? WHERE payload_key = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		// Indexes follow the placeholders, not the call order: 1 is the new value in SET and 2 is
		// the key in WHERE.
		statement.bindString(2, payloadKey);
		statement.bindString(1, payloadValue);

		Integer rowCount = statement.executeUpdateDelete();

		if (rowCount == 0) {
			String insertString = "INSERT INTO payload_data (payload_key, payload_value) VALUES (?, ?);";

			statement = sqlDb.compileStatement(insertString);
			statement.bindString(1, payloadKey);
			statement.bindString(2, payloadValue);
			// execute() is enough here because the new row id is not needed.
			statement.execute();
		}

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();

		Uri uri = Uri.parse("content://com.dortalor.spincasttv/spincast_tv/payload_data");
		context.getContentResolver().notifyChange(uri, null);

		Log.i("SQLiteDB", "insertPayloadData Key " + payloadKey);
	}

	/**
	 * Identity is the nine fields other than video_urls. A row that differs only in urls matches,
	 * gets a fresh timestamp and keeps its old urls. A change to any identity field inserts a new
	 * row and leaves the old one in place.
	 */
	public void upsertVideoIndex(String categoryId, String actionType, Integer priority, String categoryTitle, String entryType, String title, String subtitle, String thumb, String asset, String urls) {
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.beginTransaction();

		String selectString = "UPDATE video_index SET timestamp = CURRENT_TIMESTAMP WHERE category_id = ? AND category_action_type = ? AND category_list_priority_level = ? AND category_title = ? AND video_entry_type = ? AND video_title = ? AND video_subtitle = ? AND video_thumb = ? AND video_asset = ?;";

		SQLiteStatement statement = sqlDb.compileStatement(selectString);
		statement.bindString(1, categoryId);
		statement.bindString(2, actionType);
		statement.bindString(3, priority.toString());
		statement.bindString(4, categoryTitle);
		statement.bindString(5, entryType);
		statement.bindString(6, title);
		statement.bindString(7, subtitle);
		statement.bindString(8, thumb);
		statement.bindString(9, asset);

		Integer rowCount = statement.executeUpdateDelete();

		if (rowCount == 0) {
			String insertString = "INSERT INTO video_index (category_id, category_action_type, category_list_priority_level, category_title, video_entry_type, video_title, video_subtitle, video_thumb, video_asset, video_urls) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

			statement = sqlDb.compileStatement(insertString);
			statement.bindString(1, categoryId);
			statement.bindString(2, actionType);
			statement.bindString(3, priority.toString());
			statement.bindString(4, categoryTitle);
			statement.bindString(5, entryType);
			statement.bindString(6, title);
			statement.bindString(7, subtitle);
			statement.bindString(8, thumb);
			statement.bindString(9, asset);
			statement.bindString(10, urls);

			Long rowInserted = statement.executeInsert();

			Log.i("SQLiteDB", "insertVideoIndex row inserted " + rowInserted);
		}

		sqlDb.setTransactionSuccessful();
		sqlDb.endTransaction();
	}

	/**
	 * AND binds tighter than OR, so the filter reads ('Video' AND title match) OR ('Video' AND
	 * subtitle match). Example: "  news " is trimmed and wrapped to "%news%". That matches titles
	 * or subtitles containing "news", ignoring ASCII case as SQLite LIKE does.
	 */
	public Cursor searchVideos(String searchString) {
		SQLiteDatabase sqlDb = getReadableDatabase();

		String selectString = "SELECT _id, category_id, category_action_type, category_list_priority_level, category_title, video_entry_type, video_title, video_subtitle, video_thumb, video_asset, video_urls FROM video_index WHERE video_entry_type = 'Video' AND video_title LIKE ? OR video_entry_type = 'Video' AND video_subtitle LIKE ? ORDER BY video_title, video_subtitle;";

		// % or _ typed by the user act as wildcards. An empty search becomes "%%", which matches
		// every 'Video' row with a non-null title or subtitle. A null searchString throws on
		// trim().
		return sqlDb.rawQuery(selectString, new String[] { "%" + searchString.trim() + "%",  "%" + searchString.trim() + "%" });
	}
}
