/*
 * Opens the app's SQLite database and creates its sms table on first use; MainActivity uses it to
 * empty that table.
 */
package ru.belmera.nicsms2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

public class DbHelper extends SQLiteOpenHelper {

   public static final int DATABASE_VERSION = 1;
   public static final String DATABASE_NAME = "smsgateway"; //bd
   public static final String TABLE_SMS = "sms"; // таблица для хранения отправленных сообщений

    public static final String KEY_ID = "id";
    public static final String KEY_BODY = "body";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_DATE = "date";
    public static final String KEY_DATESENT = "datesent";
    public static final String KEY_INTERNALID = "internalid";

    /**
     * MainActivity passes null for the name, which is harmless because the argument is ignored.
     */
    public DbHelper(@Nullable Context context, @Nullable String name,  int version) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);  // имя и версия всегда свои
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        // onCreate runs only when no database file exists yet, so schema edits here do not reach
        // an existing file; id is an integer primary key, so SQLite assigns it when an insert
        // leaves it out.
        db.execSQL("create table "+TABLE_SMS+"("
                +KEY_ID+" integer primary key, "
                + KEY_ADDRESS + " text, "
                + KEY_BODY + " text, "
                + KEY_DATE + " text, "
                +KEY_DATESENT+" text, "
                +KEY_INTERNALID+" integer"+

                 ")");
        }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table id exists "+TABLE_SMS);
    }
}
