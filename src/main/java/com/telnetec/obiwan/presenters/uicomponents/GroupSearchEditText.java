/*
 * A search field that lets a listener take over the back key before the soft keyboard's input
 * method handles it.
 */
package com.telnetec.obiwan.presenters.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.telnetec.obiwan.presenters.main.MainActivity;

public class GroupSearchEditText extends EditText {
    private MainActivity.OnBackPressedListener listener;

    public GroupSearchEditText(Context Context, AttributeSet attrs) {
        super(Context, attrs);
    }

    public void setonBackPressListener(MainActivity.OnBackPressedListener listener){
        this.listener =listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is consumed. The matching ACTION_UP, and any key when no listener is
        // set, go to the default handling.
        if(listener!= null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            listener.doBack();
            return true;
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
