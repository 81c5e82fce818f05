package ru.belmera.nicsms2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 Проверка:
 новые входящие SMS (которых еще нет в БД) передаются на сервер: device_id, token, phone, text, date
 затем с сервера забираются SMS для отправки: JSON массив с переменными phone и text
 */
public class Check {
    private static Check instance = new Check();

    // singleton
    public static Check getInstance() {
        return instance;
    }

    public void onCheck() {
        new AsyncCheck().execute();
    }

    // кодируем значение для строки запроса
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    // пересылаем на сервер входящие, которых еще нет в БД
    private void sendIncome(SQLiteDatabase database) {
        Cursor inbox = MainActivity.instance.getContentResolver().query(Uri.parse(MainActivity.INBOX),
                new String[]{"_id", "address", "body", "date"}, null, null, null);
        if (inbox == null) return;
        while (inbox.moveToNext()) {
            Cursor curdb = database.query(DbHelper.TABLE_SMS, null, DbHelper.KEY_INTERNALID + "=?",
                    new String[]{inbox.getString(0)}, null, null, null);
            boolean sent = curdb.getCount() > 0;
            curdb.close();
            if (sent) continue;
            String address = inbox.getString(1), body = inbox.getString(2), date = inbox.getString(3);
            String result = Tools.getHttp(Tools.URL_INCOME_SMS, "device_id=" + SignOn.id, "token=" + SignOn.token,
                    "phone=" + encode(address), "text=" + encode(body), "date=" + encode(date));
            if (result.startsWith("-") || result.startsWith("Exception:")) {
                Log.d("MyLog", "incomesms: " + result);
                continue;
            }
            // запоминаем, чтобы не отправлять повторно
            ContentValues values = new ContentValues();
            values.put(DbHelper.KEY_ADDRESS, address);
            values.put(DbHelper.KEY_BODY, body);
            values.put(DbHelper.KEY_DATE, date);
            values.put(DbHelper.KEY_DATESENT, String.valueOf(System.currentTimeMillis()));
            values.put(DbHelper.KEY_INTERNALID, inbox.getLong(0));
            database.insert(DbHelper.TABLE_SMS, null, values);
        }
        inbox.close();
    }

    // отправляем SMS, которые выдал сервер
    private void sendOutgoing() {
        String result = Tools.getHttp(Tools.URL_SEND_SMS, "device_id=" + SignOn.id, "token=" + SignOn.token);
        try {
            JSONArray list = new JSONArray(result);
            for (int i = 0; i < list.length(); i++) {
                JSONObject sms = list.getJSONObject(i);
                SmsManager.getDefault().sendTextMessage(sms.getString("phone"), null, sms.getString("text"), null, null);
            }
        } catch (JSONException e) {
            Log.d("MyLog", "sendsms: " + result);
        }
    }

    private class AsyncCheck extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {  //в другом потоке
            SQLiteDatabase database = new DbHelper(MainActivity.instance, null, DbHelper.DATABASE_VERSION).getWritableDatabase();
            sendIncome(database);
            database.close();
            sendOutgoing();
            return null;
        }
    }
}
