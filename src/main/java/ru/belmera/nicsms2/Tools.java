/*
 * Shared helpers and settings: the check interval, the server address and request paths, a GET
 * helper that joins parameters into a query string and returns the whole response body, and an
 * error dialog that is posted through MainActivity.handler so background callers can raise it.
 */
package ru.belmera.nicsms2;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Tools {

    /**
     * Milliseconds that Autocheck sleeps between passes; since the field is mutable and static, a
     * change applies from the next sleep.
     */
    public static long period=1000;  // задержка между проверками в потоке
    public static int maxLogLength=3000;

        // URL для всяких запросов то есть дополнений то пути http запросов иначе  ? в пути вызывает конфликт
    // сервер задается свойством nicsms.server
    public static final String SERVER = System.getProperty("nicsms.server", "https://smsgateway24.com");
    public static final String URL_SIGN_ON = SERVER + "/getdata/login";
    public static final String URL_SEND_SMS = SERVER + "/getdata/sendsms";
    public static final String URL_INCOME_SMS = SERVER + "/getdata/incomesms";

//Метод для отправки get запроса
    public static String getHttp(String strUrl, String... para) {
        // сформировать строку запроса с параметрами
        StringBuilder sBuilder = new StringBuilder(strUrl);
        // Parameters are joined as given, with no encoding here, so callers must encode values;
        // for instance u with a=1 and b=2 becomes u?a=1&b=2.
        if(para.length > 0) {
            sBuilder.append("?").append(para[0]);
            for(int i = 1; i < para.length;i++) {
                sBuilder.append("&").append(para[i]);
            }
        }
        HttpURLConnection urlConnection = null;
        StringBuilder sbString = new StringBuilder();

        try {
            URL url = new URL(sBuilder.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = null;
            // Each line gets a trailing newline, so a one-line JSON reply comes back with a
            // newline after it.
            while ((line = reader.readLine()) != null) {
                sbString.append(line).append("\n");
            }
            reader.close();
        } catch (Exception e) {
            // Any failure, including an HTTP error status that makes getInputStream throw, is
            // returned as text starting Exception: instead of being thrown, after any body read so
            // far.
            sbString.append("Exception: ").append(e.getMessage());
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // вернуть ответ сервера или текст ошибки
        return sbString.toString();
    }
//  сообщения об ошибке
    public static void impartError(final String msg) {
        // Needs MainActivity.instance to be set, since the dialog is built on that activity.
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.instance);
                adb.setTitle("!!!").setMessage(msg).setIcon(R.drawable.ic_launcher)
                        .setCancelable(false).setNegativeButton("ok",
                         new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                 dialog.cancel();
                             }
                         });
                AlertDialog alert = adb.create();
                alert.show();
            }
        });
    }

}
