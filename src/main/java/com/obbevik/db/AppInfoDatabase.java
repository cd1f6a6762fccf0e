/*
 * Stores app entries in a local SQLite database through a single shared instance whose constructor
 * opens a writable connection through OpenHelper. OpenHelper creates the applist and filedownlog
 * tables on first use and drops and recreates both when the version rises. saveItem upserts by
 * package name, and the two loaders map rows back to AppInfoItem objects. Both loaders leave out
 * rows marked installed or of type 1, and loadPendingItems also drops packages already present on
 * the device.
 */
package com.obbevik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obbevik.util.ApkInstaller;
import com.obbevik.model.AppInfoItem;

import java.util.ArrayList;
import java.util.List;

public class AppInfoDatabase {
	private final String DB_NAME = "appinfo.db";
	private final int DB_VERSION = 1;

	private SQLiteDatabase db;
    /**
     * If the cached connection has been closed, a new writable one is fetched from the helper and
     * replaces it.
     */
    public  SQLiteDatabase getDatabase(){

        if(!db.isOpen()){
            db = helper.getWritableDatabase();
        }
        return db;
    }

	private static  AppInfoDatabase instance;
	private final Context context;
	private final OpenHelper helper;

	/**
	 * The applist schema; toContentValues and the loaders use these column names as literal
	 * strings, so a rename must be made in all three places.
	 */
	private final String createTableSql = "create table applist"
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + "name TEXT,"
			+ "pkgname TEXT," + "size LONG," + "iconurl TEXT,"
			+ "downurl TEXT," + "installed INT," + "icondir TEXT,"
			+ "apkdir TEXT," + "type INT," + "updatetime TEXT"
			+ ")";

    private final String createLogTableSql="CREATE TABLE IF NOT EXISTS filedownlog (id integer primary key autoincrement, downpath varchar(100), threadid INTEGER, downlength INTEGER)";


	private AppInfoDatabase(Context context) {
		this.context = context;

		helper = new OpenHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two instances; the context of the
	 * first caller is the one kept.
	 */
	public synchronized static AppInfoDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new AppInfoDatabase(context);
		}
		return instance;
	}

    /**
     * Every stored row in both tables is discarded; OpenHelper calls this on a version increase.
     */
    public void recreateTables(SQLiteDatabase db){
        db.execSQL("drop table if exists applist");
        db.execSQL(createTableSql);

        db.execSQL("DROP TABLE IF EXISTS filedownlog");
        db.execSQL(createLogTableSql);
    }

	/**
	 * A null list is ignored. Each item goes through saveItem on its own, so a failure on one item
	 * does not stop the rest.
	 */
	public void saveItems(List<AppInfoItem> items) {
		if (items != null) {
			for (AppInfoItem it : items) {
				saveItem(it);
			}
		}
	}

	// Updates the row for the package, inserting it when none exists yet
	public void saveItem(AppInfoItem item) {
		try {
			ContentValues cv = toContentValues(item);
			int rows = db.update("applist", cv, "pkgname = ? ",
					new String[] { item.pkgName });
			if (rows <= 0) {
				db.insert("applist", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Drawable icon is not stored; installed is written as 1 or 0.
	 */
	private ContentValues toContentValues(AppInfoItem item) {
		ContentValues cv = new ContentValues();
		cv.put("pkgname", item.pkgName);
		cv.put("name", item.appName);
		cv.put("size", item.appSize);
		cv.put("apkdir", item.apkDir);
		cv.put("downurl", item.downUrl);
		cv.put("icondir", item.iconDir);
		cv.put("iconurl", item.iconUrl);
		cv.put("installed", item.installed ? 1 : 0);
		cv.put("updatetime", item.updateTime);
		cv.put("type", item.type);
		return cv;
	}

	public List<AppInfoItem> loadPendingItems() {
		List<AppInfoItem> res = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from applist", null);
			while (cursor.moveToNext()) {
				AppInfoItem info = new AppInfoItem();
				info.pkgName = cursor.getString(cursor.getColumnIndex("pkgname"));
				info.appName = cursor.getString(cursor.getColumnIndex("name"));
				info.appSize = cursor.getLong(cursor.getColumnIndex("size"));
				info.apkDir = cursor.getString(cursor.getColumnIndex("apkdir"));
				info.downUrl = cursor.getString(cursor.getColumnIndex("downurl"));
				info.iconDir = cursor.getString(cursor.getColumnIndex("icondir"));
				info.iconUrl = cursor.getString(cursor.getColumnIndex("iconurl"));
				// Any stored value other than 1 reads back as not installed.
				info.installed = cursor.getInt(cursor.getColumnIndex("installed")) == 1;
				info.updateTime = cursor.getString(cursor
						.getColumnIndex("updatetime"));
				info.type = cursor.getInt(cursor.getColumnIndex("type"));

                // keep only items not marked installed, not of type 1 and not present on the device
                if (!info.installed && info.type !=1){
                    // This queries the device once for each row that passes the first filter.
                    if (!ApkInstaller.isInstalled(context, info.pkgName)) {
                        res.add(info);
                    }
                }
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return res;
	}

	/**
	 * Only the first row with that package name is read. The method returns null when there is no
	 * row, or when that row is installed or of type 1, and it never looks at later rows.
	 */
	public AppInfoItem getByPackageName(String pkgname) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from applist where pkgname = ? ",
					new String[] { pkgname });
			if (cursor.moveToNext()) {
				AppInfoItem info = new AppInfoItem();
				info.pkgName = cursor
						.getString(cursor.getColumnIndex("pkgname"));
				info.appName = cursor.getString(cursor.getColumnIndex("name"));
				info.appSize = cursor.getLong(cursor.getColumnIndex("size"));
				info.apkDir = cursor.getString(cursor.getColumnIndex("apkdir"));
				info.downUrl = cursor.getString(cursor.getColumnIndex("downurl"));
				info.iconDir = cursor.getString(cursor.getColumnIndex("icondir"));
				info.iconUrl = cursor.getString(cursor.getColumnIndex("iconurl"));
				info.installed = cursor
						.getInt(cursor.getColumnIndex("installed")) == 1;
				info.updateTime = cursor.getString(cursor
						.getColumnIndex("updatetime"));
				info.type = cursor.getInt(cursor.getColumnIndex("type"));

                if (!info.installed    && info.type !=1){
                    return info;
                }
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	private class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createTableSql);
            db.execSQL(createLogTableSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Raising DB_VERSION therefore wipes all saved entries rather than migrating them.
			if (newVersion > oldVersion) {
                recreateTables(db);
			}
		}
	}
}
