/*
 * Handles a confirm-reset screen with YES, NO and Return controls, all driven by one touch
 * listener that shows a pressed look on ACTION_DOWN and acts on ACTION_UP. YES starts doReset,
 * which runs on a worker thread. That thread deletes the app's root folder tree, clears the stored
 * user list and current user, sets the language back to "US", and relaunches the app's launch
 * activity on a cleared task. NO and Return both go through onBackPressed, which finishes this
 * screen and opens MenuActivity. The static deleteDir helpers are also called from UserActivity to
 * remove a single user's folder.
 */
package com.serenegiant.usbcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.opcom.carev2.R;
import com.norretro.ralvator.util.Apps;
import com.norretro.ralvator.util.PathConfig;
import com.norretro.ralvator.util.SPreferences;
import com.norretro.ralvator.util.UserAccountManager;
import com.norretro.ralvator.util.VoiceManager;

import java.io.File;

public class ResetActivity extends Activity implements View.OnTouchListener
{
    private TextView mYES;
    private TextView mNO;
    private ImageButton mReturn;

    /**
     * Appended to PathConfig.getRootPath() to form the folder that a reset deletes; UserActivity
     * builds per-user paths from the same literal.
     */
    private static final String ROOT_PROJECT_PATH = "/OPCOMCare/"; //应用根目录
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_reset);

        mYES = findViewById(R.id.Reset_YES);
        mNO = findViewById(R.id.Reset_NO);
        mReturn = findViewById(R.id.Reset_Return);

        mYES.setOnTouchListener(this);
        mNO.setOnTouchListener(this);
        mReturn.setOnTouchListener(this);
    }

    /**
     * Returns true for every event, so the views' own click handling never runs. ACTION_DOWN only
     * swaps in the pressed drawable, and ACTION_UP restores it and performs the action. Any other
     * action is ignored.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e)
    {
        // 按下按钮音效
        if(e.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Runs for ACTION_DOWN on any of the three controls, before the switch picks which
            // control was touched.
            VoiceManager.clickVoice(this, new VoiceManager.ActionListeners(){
                @Override
                public void afterComplete() {
                }
            });
        }

        switch(v.getId())
        {
            case R.id.Reset_YES:
                switch(e.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mYES.setBackgroundResource(R.drawable.icon_style_down_yellow);
                        break;

                    case MotionEvent.ACTION_UP:
                        mYES.setBackgroundResource(R.drawable.icon_style_up_grey);
                        // Disabled at the first release, so only one reset thread starts.
                        mYES.setEnabled(false);
                        doReset();
                        break;
                }
                break;

            case R.id.Reset_NO:
                switch(e.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mNO.setBackgroundResource(R.drawable.icon_style_down_yellow);
                        break;

                    case MotionEvent.ACTION_UP:
                        mNO.setBackgroundResource(R.drawable.icon_style_up_grey);
                        onBackPressed();
                        break;
                }
                break;

            case R.id.Reset_Return:
                switch(e.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mReturn.setImageResource((R.drawable.return_press));
                        break;

                    case MotionEvent.ACTION_UP:
                        mReturn.setImageResource((R.drawable.return_btn));
                        onBackPressed();
                        break;
                }
                break;

        }

        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Finishing and then starting MenuActivity explicitly means back always lands on the menu,
        // whatever is below this screen in the stack.
        super.onBackPressed();
        finish();
        this.startActivity(new Intent(this, MenuActivity.class));
    }

    /**
     * 开启工作线程，所有操作在此处进行
     * 包括：清空用户文件夹、返回APP启动页
     */
    public void doReset() {
        // File deletion runs off the UI thread. The two steps run one after the other on this
        // thread, so the splash page only starts after the folders and settings have been cleared.
        new Thread(new Runnable(){
            @Override
            public void run() {
                cleanUserFolder();
                returnSplashPage();
            }

        }).start();
    }

    /**
     * 清空用户文件夹
     */
    private void cleanUserFolder() {
        // 清空用户文件夹
        ResetActivity.deleteDir(PathConfig.getRootPath() + ROOT_PROJECT_PATH);//delete all user's folder and file.

        // 清除用户列表配置文档信息
        UserAccountManager.deleteAllUsers(this);
        // Clears the current user along with the list, so no deleted account stays selected.
        UserAccountManager.setCurrentUser(this, null);

        // 重置SPreferences的语言信息为英文
        SPreferences.setLangName(this, "US");

        // 重置本地Apps变量
        Apps.mSetCircular = true;
    }

    /**
     * 返回APP启动页
     */
    private void returnSplashPage() {
        // 清除APP页面栈后回到APP启动页
        Intent intent = getPackageManager().getLaunchIntentForPackage(
                getPackageName());
        // The flags drop the existing activity stack, so back cannot return to screens that still
        // refer to deleted users.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        startActivity(intent);
    }

    /**
     * 删除整个文件夹
     *
     * @param dirPath 要删除的文件夹路径
     */
    public static void deleteDir(String dirPath) {
        File dirFile = new File(dirPath);
        deleteDirWithFile(dirFile);
    }

    /**
     * 递归删除文件夹
     *
     * @param dir deleted path
     */
    public static void deleteDirWithFile(File dir) {
        // Returns without doing anything for null, a missing path, or a path that is a plain file.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        // Works depth-first because a directory can only be deleted once it is empty. For example,
        // with OPCOMCare/a/b.txt it deletes b.txt, then a, then OPCOMCare itself.
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWithFile(file); // 递规的方式删除文件夹
        }
        dir.delete();// 删除目录本身
    }
}
