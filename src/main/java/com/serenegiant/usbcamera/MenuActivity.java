/*
 * Shows the settings menu and applies each choice. The choices are the date and clock, language,
 * current user, video size and the two on/off toggles, for gyroscope and MSISnap. onCreate
 * registers this screen's handler with the shared Apps.cmdSocket, so command replies arrive in
 * handleMessage. init wires every button to the one click listener and fills the labels.
 * queryVideoSize asks the device for its current size, and the reply highlights the matching size
 * button. Toggle state lives in static Apps fields shared with other screens. Leaving the screen
 * finishes it, and Return goes back to MainActivity.
 */
package com.serenegiant.usbcamera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.opcom.carev2.R;
import com.norretro.ralvator.util.AppLanguage;
import com.norretro.ralvator.util.Apps;
import com.norretro.ralvator.util.HandlerParams;
import com.norretro.ralvator.util.MyDateUtils;
import com.norretro.ralvator.util.Preferences;
import com.norretro.ralvator.util.SPreferences;
import com.norretro.ralvator.util.UserAccountManager;
import com.norretro.ralvator.util.VoiceManager;
import com.norretro.ralvator.views.PublicDialog;
import com.rennedor.nativelibs.CmdSocket;
import com.rennedor.nativelibs.StreamSelf;

import java.util.ArrayList;

public class MenuActivity extends Activity
{
    private TextView MenuSetting_WifiValue;
    /**
     * Picks 1280x720 when clicked, while MenuSetting_VideoHi_s picks 640x480.
     */
    private TextView MenuSetting_VideoHi;
    private TextView MenuSetting_VideoHi_s;//640x480
    private TextView MenuSetting_UserValue;
    private TextView MenuSetting_UserAdd;
    private TextView MenuSetting_LangValue;
    private TextView MenuSetting_DateValue;

    private TextView MenuSetting_ResetValue;
    private TextView MenuSetting_AboutValue;
    private TextView MenuSetting_QuickGuide;
    private TextView MenuSetting_Gyroscope_on;
    private TextView MenuSetting_Gyroscope_off;
    private TextView MenuSetting_MSISnap_on;
    private TextView MenuSetting_MSISnap_off;
    private TextView tv_policy;
    /**
     * Replaced with a fresh instance each time queryVideoSize runs, so the video-size clicks below
     * write into whichever instance was created last.
     */
    private CmdSocket.CmdParams mCmdParams = Apps.cmdSocket.new CmdParams();
    private ImageView MenuSetting_Return;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {  	   AppLanguage.ChangeLocale(this, SPreferences.getLangName(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // The handler is registered before init queues the first size query, so that reply is
        // delivered to this screen's handleMessage.
        Apps.cmdSocket.setHandler(handler);
        init();
        Apps.mActivity = "MenuActivity";
    }

    /**
     * Looks up every view and gives them all the same listener, then fills the date, language and
     * user labels. It then queues the size query and marks each toggle from its Apps flag.
     * Throughout the class a yellow "down" background marks the chosen option of a pair, and a
     * grey "up" background marks the other.
     */
    private void init()
    {
        MenuSetting_WifiValue = findViewById(R.id.MenuSetting_WifiValue);
        MenuSetting_VideoHi = findViewById(R.id.MenuSetting_VideoHi);
        MenuSetting_VideoHi_s = findViewById(R.id.MenuSetting_VideoHi_s);
        MenuSetting_UserValue = findViewById(R.id.MenuSetting_UserValue);
        MenuSetting_UserAdd = findViewById(R.id.MenuSetting_UserAdd);
        MenuSetting_LangValue = findViewById(R.id.MenuSetting_LangValue);
        MenuSetting_DateValue = findViewById(R.id.MenuSetting_DateValue);
        MenuSetting_ResetValue = findViewById(R.id.MenuSetting_ResetValue);
        MenuSetting_AboutValue = findViewById(R.id.MenuSetting_AboutValue);
        MenuSetting_QuickGuide= findViewById(R.id.MenuSetting_QuickGuide);
        MenuSetting_Gyroscope_on = findViewById(R.id.MenuSetting_Gyroscope_on);
        MenuSetting_Gyroscope_off = findViewById(R.id.MenuSetting_Gyroscope_off);
        MenuSetting_Return = findViewById(R.id.MenuSetting_Return);
        MenuSetting_MSISnap_on = findViewById(R.id.MenuSetting_MSISnap_on);
        MenuSetting_MSISnap_off = findViewById(R.id.MenuSetting_MSISnap_off);
        tv_policy = findViewById(R.id.tv_policy);
        MenuSetting_WifiValue.setOnClickListener(onClickListener);
        MenuSetting_VideoHi.setOnClickListener(onClickListener);
        MenuSetting_VideoHi_s.setOnClickListener(onClickListener);
        MenuSetting_UserValue.setOnClickListener(onClickListener);
        MenuSetting_UserAdd.setOnClickListener(onClickListener);
        MenuSetting_LangValue.setOnClickListener(onClickListener);
        MenuSetting_DateValue.setOnClickListener(onClickListener);

        MenuSetting_ResetValue.setOnClickListener(onClickListener);
        MenuSetting_AboutValue.setOnClickListener(onClickListener);
        MenuSetting_QuickGuide.setOnClickListener(onClickListener);
        MenuSetting_Return.setOnClickListener(onClickListener);
        MenuSetting_Gyroscope_on.setOnClickListener(onClickListener);
        MenuSetting_Gyroscope_off.setOnClickListener(onClickListener);
        tv_policy.setOnClickListener(onClickListener);
        MenuSetting_MSISnap_on.setOnClickListener(onClickListener);
        MenuSetting_MSISnap_off.setOnClickListener(onClickListener);
        // Date and time are read once here, so the clock label does not advance while the screen
        // stays open.
        String date = MyDateUtils.getTimeNowDate();
        String hour_min = MyDateUtils.getTimeHour_Min();
        //设置时钟值
        MenuSetting_DateValue.setText(date + " " + hour_min);
        //设置语言值
        MenuSetting_LangValue.setText(SPreferences.getLangDisplayName(this));
        //设置当前用户名
        MenuSetting_UserValue.setText(UserAccountManager.getCurrentUser(this));
        queryVideoSize();
        // With Apps.mSetCircular true the "on" button gets the yellow background and "off" gets
        // grey, and the reverse when it is false.
        if (Apps.mSetCircular)
        {
            MenuSetting_Gyroscope_on.setBackgroundResource(R.drawable.icon_style_down_yellow);
            MenuSetting_Gyroscope_off.setBackgroundResource(R.drawable.icon_style_up_grey);
        } else
        {
            MenuSetting_Gyroscope_off.setBackgroundResource(R.drawable.icon_style_down_yellow);
            MenuSetting_Gyroscope_on.setBackgroundResource(R.drawable.icon_style_up_grey);
        }
        if (Apps.mSetMSISnap)
        {
            MenuSetting_MSISnap_on.setBackgroundResource(R.drawable.icon_style_down_yellow);
            MenuSetting_MSISnap_off.setBackgroundResource(R.drawable.icon_style_up_grey);
        } else
        {
            MenuSetting_MSISnap_off.setBackgroundResource(R.drawable.icon_style_down_yellow);
            MenuSetting_MSISnap_on.setBackgroundResource(R.drawable.icon_style_up_grey);
        }
    }

    /**
     * Asks the device for its current video size. The answer (UPDATE_RESOLUTION) highlights the 640 or
     * 1280 button. This runs on every onResume as well as at creation.
     */
    private void queryVideoSize()
    {

        // View.post runs the runnable on the main thread once the current message is handled, so
        // the 300 ms pause below also runs on the main thread.
        MenuSetting_DateValue.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // query the current video format, sent twice
                    mCmdParams = Apps.cmdSocket.new CmdParams();
                    mCmdParams.cmdType = 9;
                    Apps.cmdSocket.sendCommand(mCmdParams);
                    // If the sleep is interrupted, the catch block swallows it and the second send
                    // is skipped.
                    Thread.sleep(300);
                    // The same query is sent again after the pause. If a reply lands twice,
                    // UPDATE_RESOLUTION only re-applies the same highlighting.
                    Apps.cmdSocket.sendCommand(mCmdParams);
                } catch (InterruptedException e)
                {

                }
            }
        });
    }

    /**
     * Request codes 1 and 2 tell the Wi-Fi and date system screens apart, but nothing in this
     * class reads their results.
     */
    private void showWifiSelect()
    {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivityForResult(intent, 1);
    }

    private void showDatePicker()
    {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        startActivityForResult(intent, 2);
    }

    /**
     * Every click first plays the click sound. The empty afterComplete callback means the action
     * below does not wait for the sound to finish.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            VoiceManager.clickVoice(MenuActivity.this, new VoiceManager.ActionListeners() {
                @Override
                public void afterComplete() {

                }
            });
            switch (v.getId())
            {
                case R.id.MenuSetting_LangValue:
                    // The code list and the display-name list are used as parallel arrays. The
                    // dialog shows the names, and the chosen index "which" selects the code.
                    final String[] langList = AppLanguage.getLangList(MenuActivity.this);
                    String[] langNameList = AppLanguage.getLangNameList(MenuActivity.this);

                    PublicDialog.showSingleChoiceDialog(MenuActivity.this,
                            R.string.select_language, langNameList,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The choice is saved and then the locale is switched. Views
                                    // that are already inflated do not reload their text, so each
                                    // label below is set again from resources, which now resolve
                                    // in the new language. Labels not listed here keep their old
                                    // text until the layout is inflated again.
                                    AppLanguage.setCurrentLang(MenuActivity.this, langList[which]);
                                    AppLanguage.ChangeLocale(MenuActivity.this, langList[which]);
                                    MenuSetting_LangValue.setText(SPreferences.getLangDisplayName(MenuActivity.this));
                                    dialog.dismiss();
                                    MenuSetting_VideoHi.setText(R.string.setting_hi_quality);
                                    MenuSetting_VideoHi_s.setText(R.string.setting_hi_speed);
                                    MenuSetting_UserAdd.setText(R.string.text_new);
                                    MenuSetting_ResetValue.setText(R.string.reset);
                                    MenuSetting_AboutValue.setText(R.string.about);
                                    MenuSetting_QuickGuide.setText(R.string.quick_guide);
                                    TextView MenuSettingTitle1 = MenuActivity.this.findViewById(R.id.MenuSetting_WifiTitle);
                                    MenuSettingTitle1.setText(R.string.wifi_pair);
                                    TextView MenuSettingTitle2 = MenuActivity.this.findViewById(R.id.MenuSetting_VideoTitle);
                                    MenuSettingTitle2.setText(R.string.setting_video);
                                    TextView MenuSettingTitle3 = MenuActivity.this.findViewById(R.id.MenuSetting_UserTitle);
                                    MenuSettingTitle3.setText(R.string.text_user);
                                    TextView MenuSettingTitle4 = MenuActivity.this.findViewById(R.id.MenuSetting_LangTitle);
                                    MenuSettingTitle4.setText(R.string.language);
                                    TextView MenuSettingTitle5 = MenuActivity.this.findViewById(R.id.MenuSetting_DateTitle);
                                    MenuSettingTitle5.setText(R.string.clock);
                                }
                            });
                    break;
                case R.id.MenuSetting_WifiValue:
                    showWifiSelect();
                    break;
                case R.id.MenuSetting_VideoHi:
                    // A video format of 0 or less means no valid format is known. The failure
                    // toast is shown and onClick returns before any command is sent or highlight
                    // is changed.
                    if (StreamSelf.mVideoFormat <= 0)
                    {
                        Toast.makeText(MenuActivity.this, R.string.str_set_setfail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The 1280 button stores 1.5 through setDefaultScale1, while the 640 button
                    // stores 2 through setDefaultScale.
                    Preferences.setDefaultScale1(MenuActivity.this, 1.5f);
                    // Command type 8 sets the stream size, while type 9 (in queryVideoSize) queries
                    // it. The button highlight changes right away, before the device confirms; the
                    // reply comes as SET_OK or SET_FAIL.
                    mCmdParams.cmdType = 8;
                    // The CmdParams object left by the last queryVideoSize run is reused, with
                    // cmdType changed from 9 to 8 and the size filled in.
                    mCmdParams.width = 1280;
                    mCmdParams.height = 720;
                    Apps.cmdSocket.sendCommand(mCmdParams);
                    // Apps.mHighQuality is true for 1280x720 and false for 640x480.
                    Apps.mHighQuality = true;
                    MenuSetting_VideoHi.setBackgroundResource(R.drawable.icon_style_down_yellow);
                    MenuSetting_VideoHi_s.setBackgroundResource(R.drawable.icon_style_up_grey);
                    break;
                case R.id.MenuSetting_VideoHi_s:
                    if (StreamSelf.mVideoFormat <= 0)
                    {
                        Toast.makeText(MenuActivity.this, R.string.str_set_setfail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Preferences.setDefaultScale(MenuActivity.this, 2f);
                    mCmdParams.cmdType = 8;
                    mCmdParams.width = 640;
                    mCmdParams.height = 480;
                    Apps.cmdSocket.sendCommand(mCmdParams);
                    Apps.mHighQuality = false;
                    MenuSetting_VideoHi_s.setBackgroundResource(R.drawable.icon_style_down_yellow);
                    MenuSetting_VideoHi.setBackgroundResource(R.drawable.icon_style_up_grey);
                    break;
                case R.id.MenuSetting_UserValue:
                    // startIntent finishes this activity before opening the target, so the menu is
                    // not left on the back stack.
                    startIntent(UserActivity.class);
                    break;
                case R.id.MenuSetting_UserAdd:
                    UserAccountManager.showAddUserDialog(MenuActivity.this, new UserAccountManager.ActionListeners() {
                        @Override
                        public void afterConfirm() {

                        }

                        @Override
                        public void afterConfirm(String userName) {
                            // An empty or null name is ignored. Otherwise the name becomes the
                            // current user and is passed to IsAddUserExist with true. The label is
                            // then read back from SPreferences rather than taken from userName.
                            if (!TextUtils.isEmpty(userName)) {
                                UserAccountManager.setCurrentUser(MenuActivity.this, userName);
                                UserAccountManager.IsAddUserExist(MenuActivity.this, userName, true);
                                MenuSetting_UserValue.setText(SPreferences.getUserName(MenuActivity.this));
                            }
                        }

                        @Override
                        public void afterCancel() {

                        }
                    });
                    break;
                case R.id.MenuSetting_DateValue:
                    showDatePicker();
                    break;
                case R.id.MenuSetting_ResetValue:
                    startIntent(ResetActivity.class);
                    break;
                case R.id.MenuSetting_AboutValue:
                    startIntent(AboutActivity.class);
                    break;
                case R.id.MenuSetting_QuickGuide:
                    startIntent(GuideActivity.class);
                    break;
                case R.id.MenuSetting_Return:
                    // Return goes through onBackPressed, which reopens MainActivity.
                    onBackPressed();
                    break;
                case R.id.MenuSetting_Gyroscope_on:
                    // The gyroscope and MSISnap buttons only set the static Apps flag and swap the
                    // highlight. No command is sent and nothing is written to preferences here.
                    Apps.mSetCircular = true;
                    MenuSetting_Gyroscope_on.setBackgroundResource(R.drawable.icon_style_down_yellow);
                    MenuSetting_Gyroscope_off.setBackgroundResource(R.drawable.icon_style_up_grey);
                    break;
                case R.id.MenuSetting_Gyroscope_off:
                    Apps.mSetCircular = false;
                    MenuSetting_Gyroscope_off.setBackgroundResource(R.drawable.icon_style_down_yellow);
                    MenuSetting_Gyroscope_on.setBackgroundResource(R.drawable.icon_style_up_grey);
                    break;
                case R.id.MenuSetting_MSISnap_on:
                    Apps.mSetMSISnap = true;
                    MenuSetting_MSISnap_on.setBackgroundResource(R.drawable.icon_style_down_yellow);
                    MenuSetting_MSISnap_off.setBackgroundResource(R.drawable.icon_style_up_grey);
                    break;
                case R.id.MenuSetting_MSISnap_off:
                    Apps.mSetMSISnap = false;
                    MenuSetting_MSISnap_off.setBackgroundResource(R.drawable.icon_style_down_yellow);
                    MenuSetting_MSISnap_on.setBackgroundResource(R.drawable.icon_style_up_grey);
                    break;
                case R.id.tv_policy:
                    startIntent(PolicyActivity.class);
                    break;
            }
        }
    };

    /**
     * Receives the replies from the command socket. UPDATE_RESOLUTION is the size list after
     * a type 9 query; SET_OK and SET_FAIL are the set-size result. It always returns true, so
     * every message counts as consumed.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {

        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // A remote photo message is only logged on this screen.
                case HandlerParams.REMOTE_TAKE_PHOTO:
                    Log.e("WifiLoadingActivity", "HandlerParams.REMOTE_TAKE_PHOTO");
                    break;
                case HandlerParams.UPDATE_RESOLUTION:
                    // msg.obj is cast without a check and must be an ArrayList of String, or a
                    // ClassCastException is thrown here.
                    ArrayList<String> vfList1 = (ArrayList<String>) msg.obj;
                    // remove duplicate entries
                    if (vfList1.size() > 0)
                    {
                        // For each index i, the inner loop walks j from the end down to i+1 and
                        // removes later copies. Walking backwards means a removal never shifts an
                        // index that is still to be checked. For example, [a,b,a,a] loses index 3
                        // and then index 2 when i=0, which leaves [a,b].
                        for (int i = 0; i < vfList1.size(); i++)
                        {
                            for (int j = vfList1.size() - 1; j > i; j--)
                            {
                                if (vfList1.get(i).equals(vfList1.get(j)))
                                {
                                    vfList1.remove(j);
                                }
                            }
                        }
                    }
                    // The highlight follows StreamSelf.mVideoWidth, not the list. Any width other
                    // than 640 or 1280 leaves both buttons as they were.
                    if (StreamSelf.mVideoWidth == 640)
                    {
                        MenuSetting_VideoHi_s.setBackgroundResource(R.drawable.icon_style_down_yellow);
                        MenuSetting_VideoHi.setBackgroundResource(R.drawable.icon_style_up_grey);
                    } else if (StreamSelf.mVideoWidth == 1280)
                    {
                        MenuSetting_VideoHi.setBackgroundResource(R.drawable.icon_style_down_yellow);
                        MenuSetting_VideoHi_s.setBackgroundResource(R.drawable.icon_style_up_grey);
                    }
                    break;
                case HandlerParams.SET_FAIL:
                    // A failed set only shows a toast. The highlight and Apps.mHighQuality set at
                    // click time stay as they are.
                    Toast.makeText(MenuActivity.this, R.string.str_set_setfail, Toast.LENGTH_SHORT).show();
                    break;
                case HandlerParams.SET_OK:
                    // On success Apps.flag1 is raised and both stored scale values are reset to 0
                    // before the confirmation toast.
                    Apps.flag1 = true;
                    Preferences.setScale(MenuActivity.this, 0f);
                    Preferences.setWifiScale(MenuActivity.this, 0);
                    Toast.makeText(MenuActivity.this, R.string.str_set_setok, Toast.LENGTH_SHORT).show();

                    break;
            }
            return true;
        }
    });

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // MenuSetting_WifiValue is assigned in init, so the check passes after any onCreate. On
        // first start both init and this call queue a query, which makes four type 9 sends in
        // total.
        if (MenuSetting_WifiValue != null)
        {
            queryVideoSize();
        }
    }

    @Override
    public void onBackPressed()
    {
        // MainActivity is started explicitly because startIntent finishes its caller, so nothing
        // below this screen on the back stack is relied on.
        super.onBackPressed();
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Finishes this activity first and then opens the given class with an explicit Intent that
     * carries no extras.
     */
    private void startIntent(Class<?> cls)
    {
        finish();
        startActivity(new Intent(this, cls));
    }
}
