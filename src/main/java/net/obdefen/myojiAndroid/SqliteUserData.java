/*
 * Manages a single helper for "sqliteUser.db" at schema version 2, with omamoriHistory and
 * myojiHistory tables. onCreate builds both, and an upgrade from version 1 adds only myojiHistory.
 * hasMyojiHistory counts the rows for a surname, so a caller can choose between insertMyojiHistory
 * and updateMyojiHistory. getMyojiHistory pages the list 50 rows at a time, newest first. Most
 * methods close the helper when done, and the next database call reopens it.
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

public class SqliteUserData extends SQLiteOpenHelper {
	
	private static SqliteUserData instance;
	AssetManager assetManager;
	
	/**
	 * コンストラクタ
	 */
	private SqliteUserData(Context context, AssetManager assetManager) {
		super(context, "sqliteUser.db", null, 2);
		this.assetManager = assetManager;
	}

	/**
	* DB初期化
	*/
	@Override
	public void onCreate(SQLiteDatabase db) {
		// テーブル作成
		String omamoriHistoryCreate = "CREATE TABLE IF NOT EXISTS " + "omamoriHistory" + 
		" ("
    		+ "HISTORYID INTEGER NOT NULL UNIQUE PRIMARY KEY"
    		+ " AUTOINCREMENT, "
    		+ "NAMAE TEXT, "
    		+ "OMAMORIID INTEGER, "
    		+ "PRODUCTID TEXT, "
    		+ "IMAGENAME TEXT, "
    		+ "CREATEDDATE INTEGER ); ";
		db.execSQL(omamoriHistoryCreate);

		// テーブル作成２
		String myojiHistoryCreate = "CREATE TABLE IF NOT EXISTS " + "myojiHistory" + 
		" ("
    		+ "HISTORYID INTEGER NOT NULL UNIQUE PRIMARY KEY"
    		+ " AUTOINCREMENT, "
    		+ "MYOJI TEXT, "
    		+ "HISTORYDATE INTEGER ); ";
		db.execSQL(myojiHistoryCreate);
	}
	
	/**
	 * アップグレード
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 files already hold omamoriHistory, so only myojiHistory is added.
		if (oldVersion <= 1) {
			// テーブル作成
			String myojiHistoryCreate = "CREATE TABLE IF NOT EXISTS " + "myojiHistory" + 
			" ("
	    		+ "HISTORYID INTEGER NOT NULL UNIQUE PRIMARY KEY"
	    		+ " AUTOINCREMENT, "
	    		+ "MYOJI TEXT, "
	    		+ "HISTORYDATE INTEGER ); ";
			db.execSQL(myojiHistoryCreate);
		}
	}	
	
	/**
	 * The first call's arguments are kept; later ones are ignored.
	 */
	public static synchronized SqliteUserData getInstance(Context context, AssetManager assetManager) {
		if (instance == null) {
			instance = new SqliteUserData(context, assetManager);
		}
		return instance;
	}
	
	/**
	 * お守り履歴取得
	 */
	public List getOmamoriHistory() {
		
		List ret = new ArrayList();
		
		SQLiteDatabase db = getReadableDatabase();

		// 取得処理
		Cursor cursor = db.rawQuery("SELECT " +
				"HISTORYID," +
				"NAMAE," +
				"OMAMORIID," +
				"PRODUCTID," +
				"IMAGENAME," +
				"CREATEDDATE " +
				"FROM omamoriHistory " +
				"order by CREATEDDATE DESC " +
				"LIMIT 100",
				new String[] {});

		// 取得した結果の設定
		while(cursor.moveToNext()) {
			Map setMap = new HashMap();
			setMap.put("historyId", cursor.getInt(0));
			setMap.put("namae", cursor.getString(1));
			setMap.put("omamoriId", cursor.getInt(2));
			setMap.put("productId", cursor.getString(3));
			setMap.put("imageName", cursor.getString(4));
			setMap.put("createdDate", cursor.getLong(5));
			ret.add(setMap);
		}
		if (cursor != null) cursor.close();
		
		// DBクローズ
		this.close();
		
		return ret;
	}

	/**
	 * お守り履歴保存
	 */
	public boolean insertOmamoriHistory(String namae, int omamoriId, String productId, String imageName, long createdDate) {
		boolean ret = false;
		SQLiteDatabase db = getWritableDatabase();
		
		// 更新処理
		db.beginTransaction();
		
		ContentValues values = new ContentValues();
		values.put("NAMAE", namae);
		values.put("OMAMORIID", omamoriId);
		values.put("PRODUCTID", productId);
		values.put("IMAGENAME", imageName);
		values.put("CREATEDDATE", createdDate);
		// insert returns -1 on failure, so ret is true only when a row was added.
		ret = db.insert("omamoriHistory", null, values) != -1;
		
		db.setTransactionSuccessful();
		db.endTransaction();
		
		return ret;
	}
	
	/**
	 * 保存した名字を履歴に保存する
	 */
	public void insertMyojiHistory(String myoji, long historyDate) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("MYOJI", myoji);
		// The date is passed as text; the INTEGER column affinity stores numeric text as an
		// integer, so ordering by HISTORYDATE stays numeric.
		values.put("HISTORYDATE", Long.toString(historyDate));
		db.insert("myojiHistory", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		
		this.close();
	}
	
	/**
	 * 名字履歴更新
	 * @param myoji
	 * @param historyDate
	 */
	public void updateMyojiHistory(String myoji, long historyDate) {
		SQLiteDatabase db = getWritableDatabase();
		
		// 更新処理
		db.beginTransaction();
		
		// Every row with this MYOJI gets the new date.
		db.execSQL("UPDATE myojiHistory SET HISTORYDATE=? " +
				   "WHERE MYOJI=?", new Object[] {Long.toString(historyDate), myoji});
		
		db.setTransactionSuccessful();
		db.endTransaction();
		
		this.close();
	}
	
	/**
	 * 登録した名字を削除する
	 * @param historyId
	 */
	public void deleteMyojiHistory(int historyId) {
		SQLiteDatabase db = getWritableDatabase();

		// 削除処理
		db.beginTransaction();

		// SQLite column names are case-insensitive, so historyId matches HISTORYID.
		db.execSQL("DELETE FROM myojiHistory WHERE historyId=" + historyId);

		db.setTransactionSuccessful();
		db.endTransaction();

		this.close();
	}
	
	/**
	 * 名字履歴の重複チェック
	 */
	public boolean hasMyojiHistory(String myojiNamae) {
		boolean ret = false;
		int myojiCount = 0;
		
		SQLiteDatabase db = getReadableDatabase();

		// 取得処理
		Cursor cursor = db.rawQuery("SELECT " +
				"IFNULL(COUNT(*),0) AS NAMECOUNT " +
				"FROM myojiHistory " +
				"WHERE MYOJI=? ",
				new String[] {myojiNamae});

		// 取得した結果の設定
		while(cursor.moveToNext()) {
			// COUNT returns exactly one row, so this loop runs once.
			myojiCount = cursor.getInt(0);
		}

		// Cursorクローズ
		if (cursor != null) cursor.close();
		
		// DBクローズ
		this.close();

		if (myojiCount > 0) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * 名字履歴一覧を取得する（1ページ50件）
	 */
	public List getMyojiHistory(int pageNum) {
		List ret = new ArrayList();
	
		SQLiteDatabase db = getReadableDatabase();

		// 取得処理
		Cursor cursor = db.rawQuery("SELECT " +
				"HISTORYID," +
				"MYOJI," +
				"HISTORYDATE " +
				"FROM myojiHistory " +
				"order by HISTORYDATE DESC LIMIT ?,50 ",
				new String[] {Integer.toString((pageNum - 1) * 50)});

		// 取得した結果の設定
		while(cursor.moveToNext()) {
			Map setMap = new HashMap();
			setMap.put("historyId", cursor.getInt(0));
			setMap.put("myoji", cursor.getString(1));
			setMap.put("historyDate", cursor.getLong(2));
			ret.add(setMap);
		}

		// Cursorクローズ
		if (cursor != null) cursor.close();
		
		// DBクローズ
		this.close();

		return ret;
	}
}
