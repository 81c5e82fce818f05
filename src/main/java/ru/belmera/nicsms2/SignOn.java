/*
 * Runs the sign-in request off the UI thread through an AsyncTask. On success it stores the
 * returned identifiers in shared static fields, switches the main screen to the check panel and
 * starts Autocheck. Every failure path ends in a Tools.impartError dialog. onClick must run on the
 * UI thread after MainActivity.onCreate, since it reads views through MainActivity.instance.
 */
package ru.belmera.nicsms2;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 Авторизация на сервере:
 передаются переменные
 email=Ваш логин
 pass=Ваш пароль
 devicename=имя устройства
 imei=imei устройства
 в ответ приходит JSON с переменными device_id и token (id & token устройства в БД сервиса)
 */

public class SignOn implements View.OnClickListener {

    /**
     * Non-null only after a successful sign-in; MainActivity.onPrepareOptionsMenu decides menu
     * visibility from it.
     */
    public static String id=null;
    public static String token=null;

    @Override
    public void onClick(View v) {
        // получаем введенный логин и пароль
        String email = ((TextView)MainActivity.instance.findViewById(R.id.text_sign_email)).getText().toString();
        String pass = ((TextView)MainActivity.instance.findViewById(R.id.text_sign_pass)).getText().toString();
        Log.d("MyLog","SignOn");
        // Both fields must be non-empty before any request is made; otherwise only the error
        // dialog appears.
        if(email.length() != 0 && pass.length() != 0) { //не нулл
            // кодируем значения для строки запроса
            try {
                email = URLEncoder.encode(email, "UTF-8");
                pass = URLEncoder.encode(pass, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // пробуем авторизоваться на сервере
            new AsyncSignOn().execute(Tools.URL_SIGN_ON, "email=" + email, "pass=" +	pass,
                    "devicename=" + MainActivity.instance.model, "imei=" + MainActivity.instance.imei);
        } else {
            Tools.impartError("Fill all fields");
        }
    }
    // запускаем таймер после удачной авторизации
    private void startTimer() {
        if(!Autocheck.getInstance().isRunning())new Thread(Autocheck.getInstance()).start();
    }

    private class AsyncSignOn extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {  //в другом потоке
            // The arguments arrive in the order given to execute: the URL first, then the four
            // name=value pairs.
            return Tools.getHttp(urls[0], urls[1], urls[2], urls[3], urls[4]);
        }
        //обработка ответа после авторизации
        @Override
        protected void onPostExecute(String result) {
            Log.d("!!!", "signon");
            // getHttp always returns text; a network failure yields text beginning Exception:,
            // which does not start with a minus sign, so the JSON parse throws and the user sees
            // server error.
            if(result.startsWith("-")) {   //возвращаем ошибку
                Tools.impartError("wrong login or pass!");
            } else {
                try {
                    JSONObject json = new JSONObject(result);
                    SignOn.id = json.getString("device_id");
                    SignOn.token = json.getString("token");

                    // скрываем авторизацию убираем кнопку и показываем  кнопку проверки майла
                    MainActivity.instance.findViewById(R.id.layout_sign).setVisibility(View.GONE);
                    MainActivity.instance.findViewById(R.id.layout_check).setVisibility(View.VISIBLE);
                    // Rebuilds the menu so onPrepareOptionsMenu sees the new id.
                    MainActivity.instance.invalidateOptionsMenu();
                    // запускаем таймер
                    startTimer();
                } catch(JSONException e) {
                    Tools.impartError("server error");
                }
            }
        }
    }
}
