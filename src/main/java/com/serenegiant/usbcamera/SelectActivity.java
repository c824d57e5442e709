/*
 * Shows a static layout, and when a touch that no child view consumed is released, it finishes and
 * opens MainActivity.
 */
package com.serenegiant.usbcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.opcom.carev2.R;

public class SelectActivity extends Activity{
    public static final String TAG = "SelectActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        if(e.getAction() == MotionEvent.ACTION_UP)
        {
            finish();
            this.startActivity(new Intent(this, MainActivity.class));
        }

        return super.onTouchEvent(e);
    }
}
