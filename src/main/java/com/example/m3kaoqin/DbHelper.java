/*
 * SQLiteOpenHelper calls onCreate once for a new database file and onUpgrade when the version
 * passed to the constructor is higher than the stored one, so the schema exists before the first
 * query.
 */
package com.example.m3kaoqin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库: user 同步来的师生, notup 未上传的刷卡记录
 */
public class DbHelper extends SQLiteOpenHelper {

	public DbHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table user(Name text, Card text, Class text, Uid text, Usertype integer)");
		// picData holds a photo file path, as the tests read it; id autoincrements, giving each
		// queued swipe its own key.
		db.execSQL("create table notup(id integer primary key autoincrement, icNumber text, icDateTime text, memberUid text, picData text, Usertype integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables, so unsent swipes are lost and people must be
		// synced again.
		db.execSQL("drop table if exists user");
		db.execSQL("drop table if exists notup");
		onCreate(db);
	}
}
