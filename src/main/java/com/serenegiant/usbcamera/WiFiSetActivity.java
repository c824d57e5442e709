/*
 * A settings screen that changes a connected camera device's Wi-Fi name and password, stream
 * resolution and video format, and can reboot it. Every request goes out through the shared
 * Apps.cmdSocket, using one reused CmdParams object, as a numbered cmdType plus the fields that
 * type needs. Replies come back as messages to the Handler that onCreate registers on that socket,
 * which shows result dialogs and fills the resolution spinner. The chosen resolution is stored in
 * SharedPreferences and SwitchConfig. The two switches store the storage choice and the left-right
 * setting through SwitchConfig and PathConfig.
 */
package com.serenegiant.usbcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.opcom.carev2.R;
import com.norretro.ralvator.util.Apps;
import com.norretro.ralvator.util.HandlerParams;
import com.norretro.ralvator.util.PathConfig;
import com.norretro.ralvator.util.WifiFunction;
import com.norretro.ralvator.views.SwitchButton;
import com.norretro.ralvator.views.SwitchConfig;
import com.rennedor.nativelibs.CmdSocket;
import com.rennedor.nativelibs.StreamSelf;

import java.util.ArrayList;

/**
 * 类描述：WIFI设置界面 <p/>
 */
public class WiFiSetActivity extends Activity {
    private static final String TAG = "SettingActivity";

    private ImageView iv_Return;

    private Spinner spin_Resolution;                //分辨率显示spinner控件
    private Spinner spin_VideoFormat;

    private Button btn_Change_Name;
    private Button btn_Change_Password;
    private Button btn_Reboot;
    private Button btn_Change_Resolution;
    private Button btn_Set_VideoFormat;
    private Button btn_Clear_Password;
    private Button btn_Jump_Setting;

    private EditText edt_Change_Name;
    private EditText edt_Change_Password;

    private SwitchButton switchBtn_SdcardChoose;
    private SwitchButton switchBtn_TurnDirection;

    private ArrayAdapter<String> mAdapter;

    /**
     * Backing list of the resolution adapter, filled only by UPDATE_RESOLUTION: the current stream
     * size first, then the device's entries with duplicates removed, each in "width*height" form.
     */
    private ArrayList<String> mResParams = new ArrayList<>();
    /**
     * Set to true after a resolution command is sent; it is public and static, so it lives beyond
     * this activity instance.
     */
    public static boolean hasSetResolution = false;

    private SwitchConfig mSwitchConfig;
    /**
     * A single inner-class instance of the shared socket, reused by every button; each case sets
     * only the fields it needs, so other fields keep the values left by earlier commands.
     */
    private CmdSocket.CmdParams mCmdParams = Apps.cmdSocket.new CmdParams();

    /**
     * Set by the UPDATE_RESOLUTION handler and read by the retry in initSpinner.
     */
    private boolean hasGotResolution = false;               //判断分辨率是否获取到
    /**
     * Stops the SSID polling loop in getSSIDHead; onStop sets it.
     */
    private boolean isStopGetHead = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifiset);
        mSwitchConfig = new SwitchConfig(this);
        // The handler is registered before initSpinner sends the resolution request, so that the
        // reply reaches this screen.
        Apps.cmdSocket.setHandler(handler);
        widgetInit();
        initSpinner();
    }

    /*初始化控件*/
    private void widgetInit() {
        Log.d(TAG, "widget init now...");
        iv_Return = findViewById(R.id.iv_Return);
        iv_Return.setOnClickListener(clickListener);

        btn_Change_Name = findViewById(R.id.btn_Change_Name);
        btn_Change_Name.setOnClickListener(clickListener);
        btn_Change_Password = findViewById(R.id.btn_Change_Password);
        btn_Change_Password.setOnClickListener(clickListener);
        btn_Reboot = findViewById(R.id.btn_Reboot);
        btn_Reboot.setOnClickListener(clickListener);
        btn_Clear_Password = findViewById(R.id.btn_Clear_Password);
        btn_Clear_Password.setOnClickListener(clickListener);

        edt_Change_Name = findViewById(R.id.edt_Change_Name);                   //修改名称，密码edittext
        edt_Change_Password = findViewById(R.id.edt_Change_Password);
        spin_Resolution = findViewById(R.id.spin_resolution);             //分辨率Spinner
        spin_VideoFormat = findViewById(R.id.spin_video_format);
        btn_Change_Resolution = findViewById(R.id.btn_Change_Resolution);
        btn_Change_Resolution.setOnClickListener(clickListener);
        btn_Set_VideoFormat = findViewById(R.id.btn_set_videoformat);
        btn_Set_VideoFormat.setOnClickListener(clickListener);

        switchBtn_SdcardChoose = findViewById(R.id.switchBtn_SdcardChoose);
        switchBtn_SdcardChoose.setOnChangeListener(new ChangeListener());
        switchBtn_TurnDirection = findViewById(R.id.switchBtn_TurnDirection);
        switchBtn_TurnDirection.setOnChangeListener(new ChangeListener());
        // The switches start from the values stored in SwitchConfig, so they show the last saved
        // choices.
        if (mSwitchConfig.readSdcardChoose()) {
            switchBtn_SdcardChoose.setSwitchState(true);
        } else {
            switchBtn_SdcardChoose.setSwitchState(false);
        }

        if (mSwitchConfig.readTurnLeftRight()) {
            switchBtn_TurnDirection.setSwitchState(true);
        } else {
            switchBtn_TurnDirection.setSwitchState(false);
        }

        btn_Jump_Setting = findViewById(R.id.btn_jump_setting);
        btn_Jump_Setting.setOnClickListener(clickListener);

    }

    private void initSpinner() {        //分辨率显示Spinner
        mResParams.clear();
        // The adapter keeps a reference to mResParams, so later changes to that list need only
        // notifyDataSetChanged, not a new adapter.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mResParams);      //适配器配置
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);                   //spinner下拉样式
        spin_Resolution.setAdapter(mAdapter);                           //分辨率spinner

        // The resolution list is requested once the spinner is laid out. Command type 9 is sent,
        // then sent again after 300 ms only if no UPDATE_RESOLUTION has set hasGotResolution by then. The
        // handler fills the list when the reply comes.
        spin_Resolution.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    // A fresh CmdParams replaces the shared field, so the type 9 request carries
                    // no fields left from earlier commands.
                    mCmdParams = Apps.cmdSocket.new CmdParams();
                    mCmdParams.cmdType = 9;
                    Apps.cmdSocket.sendCommand(mCmdParams);
                    Thread.sleep(300);
                    if (!hasGotResolution) {
                        Apps.cmdSocket.sendCommand(mCmdParams);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        });
    }

    private void setResolution(int width, int height) {
        // Writes into the same "DefaultResolution" preferences file as the saved spinner index,
        // under the separate keys "width" and "height"; commit writes synchronously.
        SharedPreferences.Editor editor = getSharedPreferences("DefaultResolution", Context.MODE_PRIVATE).edit();
        editor.putInt("width", width);
        editor.putInt("height", height);
        editor.commit();
    }

    /**
     * Shows an information dialog with the given message. The positive button has an empty
     * listener, because the dialog closes itself on a button press.
     */
    private void WIFI_Dialog(String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(str)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getSSIDHead() {
        // Polls on a worker thread and hands the result to the UI thread through the handler,
        // because only that thread may set the EditText.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WifiFunction function = new WifiFunction(getApplicationContext());
                // The flag is reset here, so a stop from an earlier onStop does not end a new poll
                // at once.
                isStopGetHead = false;
                // This polls the current SSID once a second until it contains "Eloam" or onStop
                // sets isStopGetHead. Quotes are stripped first, and then "Eloam" is replaced with
                // "Jetion". For example, "\"Eloam_01\"" becomes "Jetion_01", which SET_GET_SSIDHEAD puts
                // into the name box.
                while (!isStopGetHead) {
                    String ssid = function.getCurrSSID();
                    Log.i(TAG, "Get current ssid is " + ssid);
                    if (null != ssid && ssid.contains("Eloam")) {
                        if (ssid.contains("\"")) {
                            ssid = ssid.replace("\"", "");
                        }
                        Message message = new Message();
                        message.what = HandlerParams.SET_GET_SSIDHEAD;
                        message.obj = ssid.replace("Eloam", "Jetion");
                        handler.sendMessage(message);
                        break;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends any SSID poll within about one sleep interval of one second.
        isStopGetHead = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, finish is called and MainActivity is started
        // explicitly, so back always leads to the main screen.
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    private void setDefaultResolution(int id) {
        SharedPreferences.Editor editor = getSharedPreferences("DefaultResolution", Context.MODE_PRIVATE).edit();
        editor.putInt("DefaultResolution", id);
        editor.commit();
    }

    private int getDefaultResolution() {
        SharedPreferences sp = getSharedPreferences("DefaultResolution", Context.MODE_PRIVATE);
        // Returns 0 when no index was ever stored, which selects the first spinner entry.
        return sp.getInt("DefaultResolution", 0);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {               //控件监听
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_Return:
                    onBackPressed();
                    break;
                case R.id.btn_Change_Name:
                    String strname = edt_Change_Name.getText().toString();
                    // Accepts 1 to 31 characters: an empty name or one of 32 characters shows the
                    // dialog, and nothing is sent.
                    if (strname.length() > 0 && strname.length() < 32) {
                        mCmdParams.cmdType = 1;
                        mCmdParams.wifiName = strname;
                        Apps.cmdSocket.sendCommand(mCmdParams);
                    } else {
                        WIFI_Dialog(getString(R.string.str_set_namenull));
                    }
                    break;
                case R.id.btn_Change_Resolution:
                    int index = spin_Resolution.getSelectedItemPosition();      //获取选中项
                    String str = spin_Resolution.getItemAtPosition(index).toString();  //获取选中项 参数
                    // Splits "width*height" at the star: "1280*720" gives idx 4, width 1280 and
                    // height 720. An entry with no star or no number makes substring or parseInt
                    // throw.
                    int idx = str.indexOf("*");
                    int width = Integer.parseInt(str.substring(0, idx));
                    int height = Integer.parseInt(str.substring(idx + 1, str.length()));
                    Log.d(TAG, index + "  " + width + " " + height);
                    // No video format known yet means the change is refused with the fail dialog,
                    // and nothing is saved or sent.
                    if (StreamSelf.mVideoFormat <= 0) {
                        WIFI_Dialog(getString(R.string.str_set_setfail));
                    } else {
                        // The string is saved before command 8 is sent; after a 300 ms pause,
                        // width and height go into preferences and the static flag is set.
                        SwitchConfig.writeResolution(getApplicationContext(), str);    //保存分辨率到本地
                        mCmdParams.cmdType = 8;
                        mCmdParams.width = width;
                        mCmdParams.height = height;
                        Apps.cmdSocket.sendCommand(mCmdParams);
                        SystemClock.sleep(300);

                        setResolution(width, height);
                        hasSetResolution = true;
                    }
                    break;
                case R.id.btn_set_videoformat:
                    // Spinner position 0 maps to format code 1 and any other position to 4.
                    // UPDATE_VIDEOFORMAT maps back the other way: arg1 of 4 selects position 1, anything
                    // else selects 0.
                    if (spin_VideoFormat.getSelectedItemPosition() == 0) {
                        mCmdParams.video_format = 1;
                    } else {
                        mCmdParams.video_format = 4;
                    }
                    // Only video_format is set here; cmdType keeps whatever value the last command
                    // left in the shared object.
                    Apps.cmdSocket.sendCommand(mCmdParams);
                    break;
                case R.id.btn_Change_Password:
                    String strpassword = edt_Change_Password.getText().toString();
                    // Only a lower bound of 8 characters is checked; "abc12345" is sent, while
                    // "abc1234" shows the dialog.
                    if (strpassword.length() >= 8) {
                        mCmdParams.cmdType = 2;
                        mCmdParams.wifiPass = strpassword;
                        Apps.cmdSocket.sendCommand(mCmdParams);
                    } else {
                        WIFI_Dialog(getString(R.string.str_set_lessthaneight));
                    }
                    break;
                case R.id.btn_Clear_Password:
                    // Command 3 sends no extra fields.
                    mCmdParams.cmdType = 3;
                    Apps.cmdSocket.sendCommand(mCmdParams);
                    break;
                case R.id.btn_Reboot:
                    // Command 4 also needs no extra fields.
                    mCmdParams.cmdType = 4;
                    Apps.cmdSocket.sendCommand(mCmdParams);
                    break;
                case R.id.btn_jump_setting:
                    // Opens the system Wi-Fi settings screen, leaving this activity in the back
                    // stack.
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    break;
                default:
                    break;
            }
        }
    };

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HandlerParams.SET_OK:                                          //命令发送成功
                    // SET_OK and SET_FAIL only report a result in a dialog; they change no state.
                    WIFI_Dialog(getString(R.string.str_set_setok));
                    break;
                case HandlerParams.SET_FAIL:                                        //命令发送失败
                    WIFI_Dialog(getString(R.string.str_set_setfail));
                    break;
                case HandlerParams.UPDATE_RESOLUTION:                               //获取分辨率
                    // The list from the socket arrives in msg.obj. An empty list leaves the
                    // spinner and hasGotResolution as they were, so the second request in
                    // initSpinner can still be sent.
                    ArrayList<String> resParams = (ArrayList<String>) msg.obj;
                    if (resParams.size() <= 0) {
                        break;
                    }
                    hasGotResolution = true;
                    mResParams.clear();
                    for (int i = 0; i < resParams.size(); i++) {
                        // Removes duplicates in place, scanning j downward so that a removal never
                        // shifts an index still to be checked. For [a,b,a,b]: at i=0 the a at
                        // index 2 is removed, giving [a,b,b]; at i=1 the b at index 2 is removed,
                        // giving [a,b]. The message's own list is changed.
                        for (int j = resParams.size() - 1; j > i; j--) {
                            if (resParams.get(i).equals(resParams.get(j))) {
                                resParams.remove(j);
                            }
                        }
                    }
                    // The current stream size is prepended without checking it against the device
                    // list, so it can appear twice, for example 640*480 at position 0 and again
                    // later.
                    mResParams.add(StreamSelf.mVideoWidth + "*" + StreamSelf.mVideoHeight);
                    for (int i = 0; i < resParams.size(); i++) {
                        mResParams.add(resParams.get(i));
                    }
                    mAdapter.notifyDataSetChanged();
                    int id = getDefaultResolution();
                    // A stored index outside the new list falls back to position 0; for example, a
                    // stored 5 with 3 entries selects 0.
                    if (id >= mResParams.size()) {
                        spin_Resolution.setSelection(0);
                    } else {
                        spin_Resolution.setSelection(id);
                    }
                    break;
                case HandlerParams.UPDATE_VIDEOFORMAT:
                    if (msg.arg1 == 4) {
                        spin_VideoFormat.setSelection(1);
                    } else {
                        spin_VideoFormat.setSelection(0);
                    }
                    break;
                case HandlerParams.SET_GET_SSIDHEAD:
                    // Puts the rewritten SSID from getSSIDHead into the name box, ready for
                    // sending with the name button.
                    edt_Change_Name.setText(msg.obj.toString());
                    break;
                default:
                    break;
            }
            // Returning true marks every message, even an unknown one, as handled.
            return true;
        }
    });

    /**
     * One listener class serves both switches and tells them apart by view id.
     */
    private class ChangeListener implements SwitchButton.OnChangeListener {

        @Override
        public void onChange(SwitchButton sb, boolean state) {
            switch (sb.getId()) {
                case R.id.switchBtn_SdcardChoose:
                    if (state) {
                        // The selector is set to external before getRootPath is called, so the
                        // lookup checks the external card. A null path reverts the switch, the
                        // selector and the stored choice to built-in and shows a toast.
                        PathConfig.sdcardItem = PathConfig.SdcardSelector.EXTERNAL;
                        String path_sdcard = PathConfig.getRootPath();
                        if (null != path_sdcard){
                            mSwitchConfig.writeSdcardChoose(true);
                        } else {
                            Toast.makeText(WiFiSetActivity.this, R.string.str_playback_notfindexcard, Toast.LENGTH_SHORT).show();
                            switchBtn_SdcardChoose.setSwitchState(false);
                            PathConfig.sdcardItem = PathConfig.SdcardSelector.BUILT_IN;
                            mSwitchConfig.writeSdcardChoose(false);
                        }
                    } else {
                        // Turning the switch off always returns to built-in storage and stores
                        // false.
                        PathConfig.sdcardItem = PathConfig.SdcardSelector.BUILT_IN;
                        mSwitchConfig.writeSdcardChoose(false);
                    }

                    break;
                case R.id.switchBtn_TurnDirection:
                    if (state){
                        // Only the stored setting changes here; any rotation is applied wherever
                        // SwitchConfig is read.
                        mSwitchConfig.writeTurnLeftRight(true);
                    } else {
                        mSwitchConfig.writeTurnLeftRight(false);
                    }
                    break;
            }
        }
    }
}
