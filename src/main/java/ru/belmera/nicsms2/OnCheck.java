/*
 * Runs one check on the calling thread, skipped while the automatic loop runs.
 */
package ru.belmera.nicsms2;

import android.view.View;

public class OnCheck implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        if(!Autocheck.getInstance().isRunning()) Check.getInstance().onCheck(); // проверка нового сообщения и анализ
    }
}
