/*
 * Keeps one SQLite table of per-package rows (packagename primary key, count, initWeight,
 * totalWeight) and offers insert, lookup, fetch, update and delete by package name. Each data
 * method first calls databaseExist(), then opens the database, runs one statement and closes it,
 * so no connection is held between calls. The data methods are synchronized on the helper
 * instance. The constructor creates the file on first use, which makes onCreate build the table. A
 * schema version change drops and recreates the table, losing its stored rows.
 */
package com.qualcomm.qti.workloadclassifier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class WLCDBHelper extends SQLiteOpenHelper {
    /**
     * Static, so the last non-null context given to any constructor is the one databaseExist()
     * uses for every instance. It stays null if only null contexts were passed.
     */
    private static Context mContext = null;
    private static final String TAG = "WLC-Service";
    public static final String DATABASE_NAME = "WLCHG.db";
    /**
     * Used only by databaseExist() for a direct read-write open, separately from the path the
     * helper resolves through the context.
     */
    public static final String DATABASE_PATH = "data/data/com.qualcomm.qti.workloadclassifier/databases/WLCHG.db";
    public static final String HG_TABLE_NAME = "WLCHGC";
    public static final String HG_COLUMN_NAME = "packagename";
    public static final String HG_COLUMN_COUNT = "count";
    public static final String HG_COLUMN_WEIGHT = "initWeight";
    public static final String HG_COLUMN_TOTAL = "totalWeight";

    public WLCDBHelper(Context context)
    {
        // Schema version 1. Raising it makes SQLiteOpenHelper call onUpgrade on the next open.
        super(context, DATABASE_NAME, null, 1);
        if(context != null){
            mContext = context;
            File databaseExist = context.getDatabasePath(DATABASE_NAME);
            // Opening a writable database when the file is missing creates it and runs onCreate,
            // so the table exists before any data method runs.
            if(!databaseExist.exists()){
                SQLiteDatabase db = this.getWritableDatabase();
                db.close();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if(db == null){
            Log.e(TAG, "SQLiteDatabase object found null in " + HG_TABLE_NAME + " onCreate");
            return;
        }
        // packagename is the primary key, so the table holds at most one row per package.
        db.execSQL(
                "create table " + HG_TABLE_NAME +" (packagename text primary key,count double,initWeight double,totalWeight double)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(db == null){
            Log.e(TAG, "SQLiteDatabase object found null in " + HG_TABLE_NAME + " onUpgrade");
            return;
        }
        // The drop runs before onCreate so the create statement does not meet an existing table.
        db.execSQL("DROP TABLE IF EXISTS "+HG_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Returns true when the context reports no file, and true when a read-write open of
     * DATABASE_PATH succeeds. It returns false only when that open throws SQLiteException. With no
     * context, the file check is skipped.
     */
    public boolean databaseExist(){
        if(mContext != null){
            File databaseExist = mContext.getDatabasePath(DATABASE_NAME);
            if(!databaseExist.exists()){
                return true;
            }
        }
        try
        {
            SQLiteDatabase dbChecker = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            if(dbChecker != null){
                dbChecker.close();
            }
        }
        catch(SQLiteException e)
        {
            Log.e(TAG, "Error in existing "+HG_TABLE_NAME+" db");
            return false;
        }
        return true;
    }

    /**
     * Writes all four columns. Because packagename is unique, a second row for the same name
     * cannot be stored; changes to an existing row go through updateData.
     */
    public synchronized boolean insertData (String name, Double count, Double initWeight, Double totalWeight)
    {
        if(!databaseExist())
            return false;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        if(db != null){
            contentValues.put(HG_COLUMN_NAME, name);
            contentValues.put(HG_COLUMN_COUNT, count);
            contentValues.put(HG_COLUMN_WEIGHT, initWeight);
            contentValues.put(HG_COLUMN_TOTAL, totalWeight);
            db.insert(HG_TABLE_NAME, null, contentValues);
            db.close();
        }
        else{
            Log.e(TAG, "Error creating object in "+HG_TABLE_NAME+" insertData");
            return false;
        }
        return true;
    }

    public synchronized boolean containsData (String name)
    {
        if(!databaseExist())
            return false;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res;
        if(db != null){
            // The name is bound to the ? parameter rather than spliced into the SQL text.
            res = db.rawQuery("select * from " + HG_TABLE_NAME + " where " + HG_COLUMN_NAME + "=?",
                    new String[]{String.valueOf(name)});
        }
        else{
            Log.e(TAG, "SQLiteDatabase object found null in " + HG_TABLE_NAME + " containsData");
            return false;
        }
        // Any matching row means true. The primary key allows at most one.
        if(res == null || res.getCount() == 0){
            res.close();
            db.close();
            return false;
        }
        else{
            res.close();
            db.close();
            return true;
        }
    }

    /**
     * Returns [count, initWeight, totalWeight], with each value -1 when no row matches. It returns
     * an empty list when databaseExist() fails or no database object is available. For example, a
     * missing package gives [-1.0, -1.0, -1.0].
     */
    public synchronized ArrayList<Double> getData (String name)
    {
        if(!databaseExist())
            return new ArrayList<Double>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res;
        double valCount = -1, valInitWeight = -1, valTotalWeight = -1;
        ArrayList<Double> entry = new ArrayList<Double>();
        if(db != null){
            res = db.rawQuery("select * from " + HG_TABLE_NAME + " where " + HG_COLUMN_NAME + "=?",
                    new String[]{String.valueOf(name)});
        }
        else{
            Log.e(TAG, "Error creating object in " + HG_TABLE_NAME + " getData");
            return new ArrayList<Double>();
        }
        if(res != null && res.getCount() != 0) {
            // A fresh cursor sits before the first row, so it must be moved before any value is
            // read.
            res.moveToFirst();
            valCount = res.getDouble(res.getColumnIndex(HG_COLUMN_COUNT));
            valInitWeight = res.getDouble(res.getColumnIndex(HG_COLUMN_WEIGHT));
            valTotalWeight = res.getDouble(res.getColumnIndex(HG_COLUMN_TOTAL));
        }
        res.close();
        entry.add(valCount);
        entry.add(valInitWeight);
        entry.add(valTotalWeight);
        db.close();
        return entry;
    }

    /**
     * Changes only count and totalWeight; initWeight keeps the value written by insertData. If no
     * row matches, update changes nothing and this still returns true.
     */
    public synchronized boolean updateData (String name, Double count, Double totalWeight)
    {
        if(!databaseExist())
            return false;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        if(db != null) {
            contentValues.put(HG_COLUMN_NAME, name);
            contentValues.put(HG_COLUMN_COUNT, count);
            contentValues.put(HG_COLUMN_TOTAL, totalWeight);
            db.update(HG_TABLE_NAME, contentValues, "packagename = ?", new String[]{name});
            db.close();
        }
        else{
            Log.e(TAG, "Error creating object in "+HG_TABLE_NAME+" updateCount");
            return false;
        }
        return true;
    }

    /**
     * Returns the number of rows removed (0 or 1 given the primary key), or -1 when
     * databaseExist() fails or no database is available.
     */
    public synchronized Integer deleteData (String name)
    {
        if(!databaseExist())
            return -1;

        SQLiteDatabase db = this.getWritableDatabase();
        int retVal = -1;
        if(db != null) {
            retVal = db.delete(HG_TABLE_NAME, "packagename = ?", new String[]{name});
            db.close();
        }
        else{
            Log.e(TAG, "SQLiteDatabase object found null in " + HG_TABLE_NAME + " deleteData");
        }
        return retVal;
    }
}
