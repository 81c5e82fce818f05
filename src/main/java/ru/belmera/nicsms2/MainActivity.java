/*
 * Main screen: it shows either the sign-in form or the check panel, keeps the login pair in
 * activity preferences, reads the device imei and model, and hands sign-in to SignOn and a single
 * check to OnCheck. Its menu starts and stops the shared Autocheck loop, logs out or empties the
 * sms table. The activity publishes itself in the static instance field, and SignOn, Tools and
 * Autocheck reach its views and fields through it, so they must only run after onCreate.
 */
package ru.belmera.nicsms2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MainActivity extends ActionBarActivity  implements View.OnClickListener {

    public static final String INBOX = "content://sms/inbox";// входящие
    public static final String SENT = "content://sms/sent";   //отправленные
    public static final String DRAFT = "content://sms/draft"; //черновики

    /**
     * Set in onCreate and never cleared in this class; every outside access to the buttons, fields
     * and imei goes through it.
     */
    public static MainActivity instance = null; // как синглтон
    public static Handler handler = new Handler(); // тащто для потоков
    /**
     * Assigned only when the erase menu item is chosen, so until then getContextOfApplication
     * returns null.
     */
    public static Context contextOfApplication;
    //описание переменных
    SharedPreferences sPref;
    SharedPreferences.Editor ed;
    public String loginsave , passsave;
    public String imei = null; //номер аппарата
    public String model; //имя устройства
    Toast toast;  //всплывающие сообщения
    public Button butt_sign_ok; //кнопка входа
    public Button buttCheck; //кнопка проверки входящих
    public EditText login, pass; //поля ввода
    DbHelper dbHelper; //создание базы данных
    Cursor curdb;
    SQLiteDatabase database;  //база данных для проверки наличия одинаковых сообщений
    public static Context getContextOfApplication() {
        return contextOfApplication;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

             instance=this; //как синглтон

        login = (EditText) findViewById(R.id.text_sign_email); // адрес эмейл
        pass = (EditText) findViewById(R.id.text_sign_pass);    //пароль

        //запись логина пароля
        sPref = getPreferences(MODE_PRIVATE); //записать в базу логин и пароль


        ed=sPref.edit();

        // если еще не задали  модель аппарата
        if (imei == null) {
            // получить из телефона imei
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // imei is an instance field that starts null, so in every new activity object the
            // enclosing check passes and this whole block runs; the value goes to the server as
            // the imei parameter on sign-in.
            imei = telephonyManager.getDeviceId();
            try {
                // Encoded once here because SignOn appends it unchanged as devicename; if encoding
                // throws, model stays null.
                model = URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
               //тостик
            toast = Toast.makeText(MainActivity.this,
                    "Start...  ", Toast.LENGTH_LONG);
            toast.show();

            //что может произойти с кнопками
            butt_sign_ok =(Button)findViewById(R.id.butt_sign_ok);
            buttCheck =(Button) findViewById(R.id.butt_check);
             // The default Email is not empty, so on first launch the fields show Email and an
             // empty password.
             loginsave =sPref.getString("login", "Email");
            passsave =sPref.getString("pass", "");
            if(!"".equals(loginsave)){
                login.setText(loginsave);
                pass.setText(passsave);
            }

            // The activity itself dispatches both buttons by view id in onClick below.
            butt_sign_ok.setOnClickListener(this);
            buttCheck.setOnClickListener(this);

            ((TextView) findViewById(R.id.signon_url)).setText(Html
                    .fromHtml("<a href=\"https://smsgateway24.com\">https://smsgateway24.com</a>"));
            ((TextView) findViewById(R.id.log_url)).setText(Html
                    .fromHtml("<a href=\"https://smsgateway24.com\">https://smsgateway24.com</a>"));
        }
    }
    //при закрытии основного окна  остановить поток 
    @Override
    public void onDestroy(){
        // Only clears the flag; the background thread is not interrupted and ends after its
        // current sleep.
        Autocheck.getInstance().stop();
           super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    //авторизоваться
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // The items are forced visible only once a sign-in has set SignOn.id, and SignOn calls
        // invalidateOptionsMenu so this runs again; nothing here hides them afterwards.
        if(SignOn.id != null) {
            menu.findItem(R.id.action_start).setVisible(true);
            menu.findItem(R.id.action_stop).setVisible(true);
            menu.findItem(R.id.action_login).setVisible(true);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //           СТАРТ СТОП
       switch(id){
           case R.id.action_start:
               // isRunning turns true only when the new thread enters run, so two quick taps can
               // start two threads; the older one then leaves its loop because the thread field no
               // longer matches it.
               if(!Autocheck.getInstance().isRunning()) new Thread(Autocheck.getInstance()).start();
               return true;

           case R.id.action_stop:
               Autocheck.getInstance().stop();
               return true;

           case R.id.erasedb:
               //удаляем базу данных sms
               dbHelper = new DbHelper(this, null, DbHelper.DATABASE_VERSION);
               contextOfApplication = getApplicationContext();
               database = dbHelper.getWritableDatabase();
               database.delete(DbHelper.TABLE_SMS, null, null);
               dbHelper.close();
               //показываем тост
               toast = Toast.makeText(MainActivity.this,
                       "Db erasing...  ", Toast.LENGTH_LONG);
               toast.show();

               findViewById(R.id.layout_sign).setVisibility(View.VISIBLE);
               findViewById(R.id.layout_check).setVisibility(View.GONE);

               return true;
////////////////////разлогиниться
           case R.id.action_login:
               // Logging out stops the loop and swaps the panels back; SignOn.id and SignOn.token
               // keep their values.
               Autocheck.getInstance().stop();
               findViewById(R.id.layout_sign).setVisibility(View.VISIBLE);
               findViewById(R.id.layout_check).setVisibility(View.GONE);
               return true;
           case R.id.action_exit:
               finish();
               return true;
            default:  //выходим на дефолт
           return super.onOptionsItemSelected(item);

       }
    }


    @Override
    public void onClick(View v) {


        switch(v.getId()) {
            // нажали на кнопку проверки
            case R.id.butt_check:
                Log.d("MyLog", "CASE");
                toast = Toast.makeText(MainActivity.this,
                        "Check... ", Toast.LENGTH_LONG );
                toast.show();
                // OnCheck runs one check inside this click on the UI thread, and only when the
                // loop is off, so during auto mode the press just shows the toast.
                OnCheck onCheck = new OnCheck();
                onCheck.onClick(v);
                break;

            case R.id.butt_sign_ok:
                Log.d("MyLog", "CASE");

                toast = Toast.makeText(MainActivity.this,
                        "Logging... ",Toast.LENGTH_SHORT );
                toast.show();
                // Unlike onCreate, the defaults here are empty. If a login is saved and the login
                // field is empty, the saved pair goes back into the fields; otherwise whatever is
                // typed, even an empty password, overwrites the saved pair. Example: saved a@b and
                // an empty field give fields a@b and its saved password.
                loginsave=sPref.getString("login","");
                passsave=sPref.getString("pass","");
                if(!"".equals(loginsave) && "".equals(login.getText().toString())) { // поле пустое - берем сохраненный
                    login.setText(loginsave);
                    pass.setText(passsave);
                }
                else {
                    ed.putString("login", login.getText().toString());
                    ed.putString("pass", pass.getText().toString());
                    ed.commit();
                }
                // SignOn reads the fields itself, so a pair restored just above is what gets sent.
                SignOn signOn = new SignOn();
                signOn.onClick(v);
                break;

            default:
                break;
            }
        }
    }
