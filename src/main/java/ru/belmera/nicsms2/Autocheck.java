/*
 * Repeats Check's onCheck on whatever thread calls run, sleeping Tools.period milliseconds between
 * passes, until stop clears isRunning or another thread enters run. The single shared instance
 * also relabels the main screen's check button, and it posts that change to the button's UI
 * thread.
 */
package ru.belmera.nicsms2;

public class Autocheck implements Runnable {
    private static Autocheck instance = new Autocheck();
    private volatile boolean isRunning = false; // проверка на завершение работы из внешнего потока
    private volatile Thread thread = null; // поток, который сейчас проверяет

    // singleton
    public static Autocheck getInstance() {
        return instance;
    }


    public void stop() {
        setManual(true);
        isRunning = false;
    }

    public boolean isRunning() {
        return isRunning;
    }

    //сменить имя кнопки
    private void setManual(final boolean state) {
        MainActivity.instance.buttCheck.post(new Runnable() {
            @Override
            public void run() {
                if(state)MainActivity.instance.buttCheck.setText("Manual Check");
                else  MainActivity.instance.buttCheck.setText("Auto Check");
            }
        });
    }

    @Override
    public void run() {
        setManual(false);
        thread = Thread.currentThread(); // прежний поток, проснувшись, завершится
        isRunning = true;
        // Both conditions are rechecked after each sleep, so stop takes effect within one period,
        // and an older thread exits once a newer one has claimed the thread field.
        while(isRunning && thread == Thread.currentThread()){
            Check.getInstance().onCheck();
            // следующая проверка выполняется с задержкой
            try {
                Thread.sleep(Tools.period);
            } catch (InterruptedException e) {
            }
        }
    }
}
