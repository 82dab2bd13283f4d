/*
 * Stores watched title ids and watchlist entries in SQLite through SQLiteOpenHelper. Each method
 * opens the database on demand with getWritableDatabase or getReadableDatabase and runs a single
 * statement. Watched rows hold only an id, so adding one twice changes nothing. Watchlist rows are
 * keyed by id and type together, so the same id can be stored once as a movie and once as a show.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prinonia.it.model.WatchList;

/**
 * The app's local SQLite store: watched titles and the watchlist. Watchlist rows carry type 1 for
 * a movie and 2 for a show (the WatchList's tmdb_type 0 maps to 1, anything else to 2).
 */
public class LocalDb extends SQLiteOpenHelper {
    private static final String DB_NAME = "local.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_WATCHED = "watched";
    private static final String TABLE_WATCHLIST = "watchlist";

    public LocalDb(Context context) {
        // The application context is used, so the helper never holds on to an Activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file does not exist yet; both tables are created
        // together.
        db.execSQL("CREATE TABLE " + TABLE_WATCHED + " (movie_id TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE " + TABLE_WATCHLIST + " (movie_id TEXT NOT NULL, type INTEGER NOT NULL,"
                + " tmdb_type INTEGER, name TEXT, cover TEXT, thumb TEXT, info TEXT, year TEXT,"
                + " time_add INTEGER, PRIMARY KEY (movie_id, type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addWatched(String id) {
        ContentValues values = new ContentValues();
        values.put("movie_id", id);
        // CONFLICT_IGNORE leaves an existing row with the same id in place and does not throw.
        getWritableDatabase().insertWithOnConflict(TABLE_WATCHED, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public boolean isWatched(String id) {
        return exists(TABLE_WATCHED, "movie_id = ?", new String[]{id});
    }

    public void removeWatched(String id) {
        getWritableDatabase().delete(TABLE_WATCHED, "movie_id = ?", new String[]{id});
    }

    /** Adding a title already in the list replaces its row. */
    public void addToWatchlist(WatchList item) {
        ContentValues values = new ContentValues();
        values.put("movie_id", item.getmMovieId());
        // For example, tmdb_type 0 gives type 1 and tmdb_type 1 gives type 2. The raw value is
        // also kept in the tmdb_type column.
        values.put("type", item.getTmdb_type() == 0 ? 1 : 2);
        values.put("tmdb_type", item.getTmdb_type());
        values.put("name", item.getName());
        values.put("cover", item.getCover());
        values.put("thumb", item.getThumb());
        values.put("info", item.getInfo());
        values.put("year", item.getYear());
        values.put("time_add", item.getTimeAdd());
        // CONFLICT_REPLACE removes any row with the same (movie_id, type) before inserting, so
        // every column, time_add included, takes the new item's values.
        getWritableDatabase().insertWithOnConflict(TABLE_WATCHLIST, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** type: 1 movie, 2 show. */
    public boolean isInWatchlist(String id, int type) {
        // type is bound as text; the INTEGER affinity of the column makes SQLite compare it as a
        // number.
        return exists(TABLE_WATCHLIST, "movie_id = ? AND type = ?", new String[]{id, String.valueOf(type)});
    }

    /** type: 1 movie, 2 show. */
    public void removeFromWatchlist(String id, int type) {
        getWritableDatabase().delete(TABLE_WATCHLIST, "movie_id = ? AND type = ?", new String[]{id, String.valueOf(type)});
    }

    private boolean exists(String table, String selection, String[] args) {
        // The "1" limit stops at the first match. moveToFirst is true only when a row exists, and
        // try-with-resources closes the cursor.
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{"movie_id"}, selection, args,
                null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }
}
