/*
 * Caches serializable objects in a local SQLite table, one row per pair of logged-in user id and
 * record key, so the same key holds separate data for each user. write serializes the object to a
 * blob. It first trims the oldest trimmable rows while the database file exceeds the size limit,
 * then updates the matching row or inserts a new one. read finds the row and deserializes it, and
 * deletes the row when the stored class no longer matches. Both calls open the database through
 * the shared helper and close it before returning.
 */
package com.privonix.touch.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privonix.touch.android.App;
import com.privonix.touch.android.GlobalData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class DataCacheSystem
{
    private static final String TABLE_NAME = "dataCache";
    private static final String C_TIME = "time";
    private static final String C_USER = "userId";
    private static final String C_KEY = "recordKey";
    private static final String C_DATA = "data";
    private static final String C_TRIMABLE = "trimable";
    /**
     * getSqlWhereStatement fills this in with escaped values, so both values sit inside single
     * quotes in the final SQL.
     */
    private static final String WHERE_STATEMENT_FORMAT = C_USER + "='%s' AND " + C_KEY + "='%s'";

    /**
     * Compared against the length of the database file on disk: 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private static final long MAX_DB_SIZE = 5L*1024*1024; //5Mb

    private static DataCacheSystem instance;
    /**
     * Created lazily on the first call and reused afterwards, so all callers share one helper and
     * one database file.
     */
    public static DataCacheSystem getInstance()
    {
        if (instance == null)
            instance = new DataCacheSystem();

        return instance;
    }

    private SQLHelper sqlHelper;

    private DataCacheSystem()
    {
        sqlHelper = new SQLHelper();
    }

    public long getDbSize()
    {
        Context context = App.getContext();
        // File length in bytes of the database at the path the context reports for the helper's
        // database name, or 0 when the file does not exist yet; trimDbSize compares it against
        // MAX_DB_SIZE.
        return context.getDatabasePath(sqlHelper.getDatabaseName()).length();
    }

    public void write(String recordKey, Serializable data, boolean trimmable)
    {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        // Trimming runs before the new row is written, so the size check sees the file as it stood
        // before this write.
        trimDbSize(db);

        long time = new Date().getTime();
        // When no user is logged in the id is an empty string, so all logged-out writes share one
        // user bucket.
        String userId = getLoggedInUserId();
        byte[] bytes = serializeData(data);
        String whereStatement = getSqlWhereStatement(userId, recordKey);

        //check if there is an existing record
        Cursor cursor = db.query(TABLE_NAME, null, whereStatement, null, null, null, null);
        int recordsCount = cursor.getCount();
        cursor.close();

        ContentValues values = new ContentValues();
        values.put(C_TIME, time);
        values.put(C_USER, userId);
        values.put(C_KEY, recordKey);
        values.put(C_DATA, bytes);
        values.put(C_TRIMABLE, trimmable);

        // A row with the same user and key is overwritten, including its time, so rewriting a
        // record makes it the newest for trimming; otherwise a new row is added.
        if (recordsCount > 0)
            db.update(TABLE_NAME, values, whereStatement, null);
        else
            db.insert(TABLE_NAME, null, values);

        db.close();
    }

    public <T extends Serializable> T read(String recordKey)
    {
        String userId = getLoggedInUserId();

        // Opened writable rather than readable because an undeserializable row is deleted below.
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        String whereStatement = getSqlWhereStatement(userId, recordKey);
        Cursor cursor = db.query(TABLE_NAME, null, whereStatement, null, null, null, null);

        // Stays null when no row exists for this user and key, so callers get null both for a miss
        // and for a dropped outdated record.
        T readData = null;
        if (cursor.getCount() > 0)
        {
            int dataIndex = cursor.getColumnIndex(C_DATA);
            cursor.moveToFirst();
            // The cast to T is unchecked, so a stored object of another type fails only where the
            // caller assigns the result.
            readData = deserializeData(cursor.getBlob(dataIndex));

            if (readData == null)
            {
                //remove the record --> it's outdated and can't be deserialized
                db.delete(TABLE_NAME, whereStatement, null);
            }
        }

        cursor.close();
        db.close();

        return readData;
    }


    /*------------------------------------------ HELPERS --------------------------------------------*/

    /** remove records until the DB is below the MAX_DB_SIZE */
    private void trimDbSize(SQLiteDatabase db)
    {
        String[] columns = new String[]{C_TIME};
        while (getDbSize() > MAX_DB_SIZE)
        {
            // Takes the ten oldest trimmable rows and uses the newest of them as the cutoff, so each
            // pass removes at least ten trimmable rows of equal or older time.
            Cursor cursor = db.query(TABLE_NAME, columns, C_TRIMABLE + "=1", null,null, null, C_TIME + " ASC", "10");
            cursor.moveToLast();
            // moveToLast on an empty cursor leaves it after the last row; that means no trimmable
            // rows remain and nothing more can be removed.
            if (cursor.isAfterLast()) {
                cursor.close();
                break;
            }
            long lastTime = cursor.getLong(0);
            cursor.close();

            // Rows written with trimmable false never match this filter, so they stay even when
            // the file remains over MAX_DB_SIZE.
            db.delete(TABLE_NAME, C_TIME + "<=" + lastTime + " AND " + C_TRIMABLE + "=1", null);
            // deleted rows only free pages inside the file; rebuild it so its length drops
            db.execSQL("VACUUM");
        }
    }

    private byte[] serializeData(Serializable data)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try
        {
            // Any serialization failure, such as a non-serializable field inside data, is rethrown
            // as an Error wrapping the cause.
            out = new ObjectOutputStream(baos);
            out.writeObject(data);
        }
        catch (Throwable e)
        {
            Error er = new Error(e);
            er.fillInStackTrace();
            throw er;
        }

        Utils.closeStream(out);
        Utils.closeStream(baos);

        return baos.toByteArray();
    }

    private <T extends Serializable> T deserializeData(byte[] binaryData)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(binaryData);
        ObjectInputStream in = null;

        Object resultObject = null;
        try
        {
            in = new ObjectInputStream(bais);
            // InvalidClassException, raised when the stored class no longer matches the current
            // class definition, yields null, which read treats as an outdated record; any other
            // failure becomes an Error.
            resultObject = (Serializable) in.readObject();
        }
        catch (InvalidClassException e)
        {
            //the data is outdated - release it
            resultObject = null;
        }
        catch (Throwable e)
        {
            Error er = new Error();
            er.fillInStackTrace();
            throw er;
        }

        Utils.closeStream(in);
        Utils.closeStream(bais);

        return (T)resultObject;
    }

    private String getLoggedInUserId()
    {
        // Example: a logged-in user whose recordID is 42 gives "42"; concatenating with the empty
        // literal turns the id into text.
        return GlobalData.getInstance().isUserLoggedIn() ? "" + GlobalData.getInstance().getLoginData().recordID : "";
    }

    private String getSqlWhereStatement(String userId, String recordKey)
    {
        // Example: userId "42" and recordKey "o'k" give userId='42' AND recordKey='o''k'.
        // Locale.US keeps the formatting independent of the device locale.
        return String.format(Locale.US, WHERE_STATEMENT_FORMAT, escapeSqlValue(userId), escapeSqlValue(recordKey));
    }

    /** doubles the single quotes so the value can be placed inside a quoted SQL literal */
    private String escapeSqlValue(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /*------------------------------------------ SQL HELPER --------------------------------------------*/
    private class SQLHelper extends SQLiteOpenHelper
    {
        public SQLHelper()
        {
            // The table name doubles as the database name, and version 3 is passed, so opening a
            // file created with a lower version runs onUpgrade.
            super(App.getContext(), TABLE_NAME, null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            String createString = "CREATE TABLE " + TABLE_NAME + "(" +
                    C_TIME + " INTEGER, " +
                    C_USER + " TEXT, " +
                    C_KEY + " TEXT, " +
                    C_DATA + " BLOB, " +
                    C_TRIMABLE + " BOOLEAN)";
            db.execSQL(createString);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Upgrading drops the whole table and recreates it empty, so a schema version change
            // discards all cached records.
            db.execSQL("DROP TABLE " + TABLE_NAME);
            onCreate(db);
        }

    }
}
