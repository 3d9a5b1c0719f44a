package app.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The scanning engine's database. t1 holds the scan jobs: c1 the type, c2 the state (0 queued, 1
 * running, 3 ended), c3 the path, c4 the ScanResult code, c5 the progress in percent. t2 holds
 * single values by name (c1) as text (c2).
 */
public final class Database extends SQLiteOpenHelper {
    static final int QUEUED = 0;
    static final int RUNNING = 1;
    static final int ENDED = 3;

    private static Database instance;

    private final Context context;
    public final SQLiteDatabase db;
    // The rows of t1 by id, as last read.
    public final Map<Long, ContentValues> jobs = new ConcurrentHashMap<>();

    private Database(Context context) {
        super(context, "ultralight.db", null, 1);
        this.context = context;
        db = getWritableDatabase();
        updateJobs(jobs, -1L);
    }

    // One per application: a service built in a new application opens its database afresh.
    public static synchronized Database getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.close();
            }
            instance = new Database(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE t1 (_id INTEGER PRIMARY KEY AUTOINCREMENT, c1 INTEGER, c2 INTEGER, c3 TEXT, c4 INTEGER, c5 INTEGER)");
        db.execSQL("CREATE TABLE t2 (c1 TEXT PRIMARY KEY, c2 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    long insertJob(int type, String path) {
        ContentValues values = new ContentValues();
        values.put("c1", type);
        values.put("c2", QUEUED);
        values.put("c3", path);
        values.put("c5", 0);
        long id = db.insert("t1", null, values);
        updateJobs(jobs, id);
        return id;
    }

    void updateJob(long id, int state, int progress, ScanService.ScanResult result) {
        ContentValues values = new ContentValues();
        values.put("c2", state);
        values.put("c5", progress);
        if (result != null) {
            values.put("c4", result.code);
        }
        db.update("t1", values, "_id = ?", new String[] {String.valueOf(id)});
        updateJobs(jobs, id);
    }

    /**
     * Reads the row with the given id into jobs, or every row for -1.
     */
    public void updateJobs(Map<Long, ContentValues> jobs, long id) {
        String where = id == -1L ? null : "_id = ?";
        String[] args = id == -1L ? null : new String[] {String.valueOf(id)};
        try (Cursor cursor = db.query("t1", null, where, args, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                jobs.put(cursor.getLong(0), row);
            }
        }
    }

    public void setLastRun(long time) {
        putValue("last_run", String.valueOf(time));
    }

    String getValue(String name) {
        try (Cursor cursor = db.query("t2", new String[] {"c2"}, "c1 = ?", new String[] {name}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    void putValue(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("c1", name);
        values.put("c2", value);
        db.insertWithOnConflict("t2", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
