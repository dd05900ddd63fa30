/*
 * Manages a single SQLiteOpenHelper for "baby.db" at schema version 2. Creation and an upgrade
 * from version 1 both build buttonLinkAccessTemp; the other methods read and write laborRecord,
 * counterMessage and diaperPrice. Reads return HashMaps, or lists of them, keyed by column name.
 * Writes wrap a single statement in a transaction. The read methods close the helper afterwards,
 * and the next get...Database call reopens it.
 */
package net.obdefen.myojiAndroid;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqliteData extends SQLiteOpenHelper {
	
	private static SqliteData instance;
	AssetManager assetManager;
	
	/**
	 * コンストラクタ
	 */
	private SqliteData(Context context, AssetManager assetManager) {
		// Version 2 makes Android call onUpgrade for existing files at a lower version and
		// onCreate for new ones.
		super(context, "baby.db", null, 2);
		this.assetManager =  assetManager;
	}

	/**
	* DB初期化
	*/
	@Override
	public void onCreate(SQLiteDatabase db) {
		// テーブル作成
		String informationCreate = "CREATE TABLE IF NOT EXISTS " + "buttonLinkAccessTemp" + 
        		" (_id integer PRIMARY KEY AUTOINCREMENT , " +
        		"buttonName text , " +
        		"year integer , " +
        		"month integer , " +
        		"day integer ); ";
		
		db.execSQL(informationCreate);
	}
	
	/**
	 * アップグレード
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF NOT EXISTS makes this harmless if the table is already there.
		if (oldVersion <= 1) {
			// テーブル作成
			String informationCreate = "CREATE TABLE IF NOT EXISTS " + "buttonLinkAccessTemp" + 
	        		" (_id integer PRIMARY KEY AUTOINCREMENT , " +
	        		"buttonName text , " +
	        		"year integer , " +
	        		"month integer , " +
	        		"day integer ); ";
			db.execSQL(informationCreate);
		}
	}	
	
	/**
	 * Only the first call's context and asset manager are kept; later arguments are ignored.
	 */
	public static synchronized SqliteData getInstance(Context context, AssetManager assetManager) {
		if (instance == null) {
			instance = new SqliteData(context, assetManager);
		}
		return instance;
	}
	
	/**
	 * Returns one row for the given week, or an empty map when none matches, so callers should
	 * check for keys.
	 */
	public Map counterMessage(int week) {
		Map ret = new HashMap();
		
		SQLiteDatabase db = getReadableDatabase();

		// 取得処理
		Cursor cursor = db.rawQuery("SELECT week, month, monthWeek,division,babyState,mamaState " +
				"FROM counterMessage " +
				"WHERE week=?", 
				new String[] {Integer.toString(week)});

		// 取得した結果の設定
		if(cursor.moveToNext()) {
			ret.put("week", cursor.getInt(0));
			ret.put("month", cursor.getInt(1));
			ret.put("monthWeek", cursor.getInt(2));
			ret.put("division", cursor.getString(3));
			ret.put("babyState", cursor.getString(4));
			ret.put("mamaState", cursor.getString(5));
		}
		cursor.close();
		
		// DBクローズ
		this.close();
		
		return ret;
	}
	

	/**
	 * 分娩記録取得
	 */
	public List laborRecord() {
		List ret = new ArrayList();
		
		SQLiteDatabase db = getReadableDatabase();

		// 取得処理
		Cursor cursor = db.rawQuery("SELECT fromTime, toTime, interval FROM laborRecord ORDER BY fromTime DESC", 
				new String[] {});

		// 取得した結果の設定
		while(cursor.moveToNext()) {
			Map temp = new HashMap();
			temp.put("from", cursor.getLong(0));
			temp.put("to", cursor.getLong(1));
			temp.put("interval", cursor.getLong(2));
			ret.add(temp);
		}
		cursor.close();
		
		// DBクローズ
		this.close();
		
		return ret;
	}
	
	/**
	 * 分娩記録挿入
	 */
	public boolean insertLaborRecord(long fromTime, long interval) {
		boolean ret = false;
		SQLiteDatabase db = getWritableDatabase();
		
		// 更新処理
		db.beginTransaction();
		
		ContentValues values = new ContentValues();
		values.put("babyId", 0);
		values.put("fromTime", fromTime);
		// toTime 0 marks an open record until updateLaborRecord fills in the end.
		values.put("toTime", 0);
		values.put("interval", interval);
		db.insert("laborRecord", null, values);
		
		db.setTransactionSuccessful();
		db.endTransaction();
		
		return ret;
	}
	
	/**
	 * 分娩記録更新
	 */
	public boolean updateLaborRecord(long fromTime, long toTime, long interval) {
		boolean ret = false;
		SQLiteDatabase db = getWritableDatabase();
		
		// 更新処理
		db.beginTransaction();
		
		ContentValues values = new ContentValues();
		values.put("babyId", 0);
		values.put("toTime", toTime);
		values.put("interval", interval);
		// Rows are matched on the exact fromTime that insertLaborRecord stored, so that value acts
		// as the key.
		db.update("laborRecord", values, "fromTime=" + fromTime, null);
		
		db.setTransactionSuccessful();
		db.endTransaction();
		
		return ret;
	}

	/**
	 * おむつ値段取得
	 */
	public Map diaperPrice(String maker, String diaperType, String size) {
		Map ret = new HashMap();
		
		SQLiteDatabase db = getReadableDatabase();

		// 取得処理
		Cursor cursor = db.rawQuery("SELECT maker, diaperType, size, price FROM diaperPrice WHERE maker=? AND diaperType=? AND size=?", 
				new String[] {maker, diaperType, size});

		// 取得した結果の設定
		if(cursor.moveToNext()) {
			ret.put("maker", cursor.getString(0));
			ret.put("diaperType", cursor.getString(1));
			ret.put("size", cursor.getString(2));
			ret.put("price", cursor.getDouble(3));
		}
		cursor.close();
		
		// DBクローズ
		this.close();
		
		return ret;
	}
	
	
	/**
	 * ボタン押下一時情報保存：取得処理
	 */
	public List buttonLinkAccessTemp() {
		List ret = new ArrayList();
		
		SQLiteDatabase db = getReadableDatabase();

		// 取得処理
		Cursor cursor = db.rawQuery("SELECT _id, buttonName, year, month, day " +
				"FROM buttonLinkAccessTemp ORDER BY _id DESC", new String[] {});

		// 取得した結果の設定
		while(cursor.moveToNext()) {
			Map setMap = new HashMap();
			setMap.put("_id", cursor.getLong(0));
			setMap.put("buttonName", cursor.getString(1));
			setMap.put("year", cursor.getString(2));
			setMap.put("month", cursor.getString(3));
			setMap.put("day", cursor.getString(4));
			ret.add(setMap);
		}
		cursor.close();
		
		// DBクローズ
		this.close();
		
		return ret;
	}
	
	/**
	 * ボタン押下一時情報保存：挿入処理
	 */
	public boolean insertButtonLinkAccessTemp(String buttonName, int year, int month, int day) {
		boolean ret = true;
		
		SQLiteDatabase db = getWritableDatabase();
		
		// 挿入処理
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("buttonName", buttonName);
		values.put("year", year);
		values.put("month", month);
		values.put("day", day);
		db.insert("buttonLinkAccessTemp", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		
		return ret;
	}

	/**
	 * ボタン押下一時情報保存：削除処理
	 */
	public boolean deleteButtonLinkAccessTemp(int id) {
		boolean ret = false;
		SQLiteDatabase db = getWritableDatabase();
		
		// 削除処理
		db.beginTransaction();
		// id is the "_id" value returned by buttonLinkAccessTemp.
		db.delete("buttonLinkAccessTemp", "_id=" + id, null);
		db.setTransactionSuccessful();
		db.endTransaction();
		
		return ret;
	}
	
}
