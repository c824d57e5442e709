/*
 * Shows the About screen: the app version from the build constants and a firmware version read
 * from stored preferences, with a built-in default when none is stored. The return and quick-guide
 * buttons share one touch listener that plays a click sound, swaps pressed and normal images and,
 * for return, navigates back. Tapping the menu setting text opens a contact dialog. Leaving this
 * screen always launches MenuActivity.
 */
package com.serenegiant.usbcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvator.john.otoscope.BuildConfig;
import com.opcom.carev2.R;
import com.norretro.ralvator.util.SPreferences;
import com.norretro.ralvator.util.VoiceManager;

public class AboutActivity extends Activity implements View.OnTouchListener {

    private TextView mAppVersionValue;
    private TextView mFwVersionValue;
    private ImageButton mQuickGuide;
    private ImageView mUserGuideReturn;
    private TextView MenuSetting ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_about);

        mUserGuideReturn = findViewById(R.id.About_UserGuideReturn);
        mQuickGuide = findViewById(R.id.About_QuickGuide);

        mAppVersionValue = findViewById(R.id.About_AppVersionValue);
        mFwVersionValue = findViewById(R.id.About_FwVersionValue);
        MenuSetting = findViewById(R.id.MenuSetting);

        /**
         * 给返回和快捷手册添加touch事件
         */
        mUserGuideReturn.setOnTouchListener(this);
        mQuickGuide.setOnTouchListener(this);
        // initMenu writes into the text views bound above, so it must run after those findViewById
        // calls.
        initMenu();
        MenuSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示联系方式提示框
                showContactDialog();
            }
        });
    }

    /**
     * 初始化设置界面的相关信息
     */
    public void initMenu() {
        /**APP版本号*/
        String appVersionValue = String.format("v%s", BuildConfig.VERSION_NAME);
        /**FW 固件版本号**/
        String fwVersionValue = String.format("%s", "1.2.040721");

        // TextUtils.isEmpty treats both null and "" as empty, so a missing stored value keeps the
        // hard-coded default shown.
        if (!TextUtils.isEmpty(SPreferences.getFWVersion(this))) {
            fwVersionValue = String.format("%s", SPreferences.getFWVersion(this));
        }
        mAppVersionValue.setText(String.format("%s", appVersionValue));
        mFwVersionValue.setText(fwVersionValue);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every press of either button plays the click sound before the per-view handling below;
        // the empty callback means nothing waits for the sound to finish.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            VoiceManager.clickVoice(this, new VoiceManager.ActionListeners() {
                @Override
                public void afterComplete() {
                }
            });
        }
        switch (v.getId()) {
            case R.id.About_UserGuideReturn:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mUserGuideReturn.setImageResource(R.drawable.return_press);
                        break;
                    case MotionEvent.ACTION_UP:
                        mUserGuideReturn.setImageResource(R.drawable.return_btn);
                        onBackPressed();
                        break;
                }
                break;
            case R.id.About_QuickGuide:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mQuickGuide.setImageResource(R.drawable.btn_guide_down);
                        break;
                    case MotionEvent.ACTION_UP:
                        mQuickGuide.setImageResource(R.drawable.btn_guide_normal);
                        break;
                }
                break;
        }
        // Returning true consumes every event, which keeps ACTION_UP arriving after ACTION_DOWN;
        // returning false on ACTION_DOWN would stop the release branch from ever running.
        return true;
    }

    private void showContactDialog() {
        String title = this.getString(R.string.str_set_tips);
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("在您使用Example Scope的过程中有任何问题请联系：support@vendor.example");
        dialog.setTitle(title);
        // The single button only dismisses the dialog; confirming has no other effect.
        dialog.setPositiveButton(R.string.str_playback_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di,
                                        int i) {
                        di.dismiss();
                    }
                });
        dialog.create().show();
    }

    /**
     * 重写返回键结束Activity
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed normally finishes this activity already; finish() is called as well
        // and a new MenuActivity is started, so both the hardware back key and the return button
        // land on the menu.
        super.onBackPressed();
        finish();
        startActivity(new Intent(AboutActivity.this, MenuActivity.class));
    }
}
