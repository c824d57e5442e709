/*
 * Lists user accounts in a RecyclerView, with a fixed "User" entry always placed first. Tapping a
 * row makes it the current user and gives it focus; the delete button is shown for every row
 * except position 0. New User opens an add dialog and refreshes the list when a name is confirmed.
 * Delete asks for confirmation, then removes the current account and its folder and falls back to
 * "User". OK and Return both finish this screen and open MenuActivity; mFocusStatus records which
 * kind of control was last chosen.
 */
package com.serenegiant.usbcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.opcom.carev2.R;
import com.norretro.ralvator.util.PathConfig;
import com.norretro.ralvator.util.SPreferences;
import com.norretro.ralvator.util.UserAccountManager;
import com.norretro.ralvator.util.VoiceManager;
import com.norretro.ralvator.views.CareUsersAdapter;

import java.util.ArrayList;

public class UserActivity extends Activity
{
    private static final int MSG_DATA_LOADED = 0;   // 信息已加载的消息
    /**
     * Holds one of the STATE_ constants below and is updated by the row and New User listener.
     */
    private int mFocusStatus = 0;
    private static final int STATE_NONE = 0;        // 初始状态，没有选中任何按钮
    private static final int STATE_NEWUSER_SELECT = 1;   // 新用户按钮被选中
    private static final int STATE_OTHERUSER_SELECT = 2; // 其他用户按钮有被选中

    private RecyclerView mRecyclerView;
    private ArrayList<String> list = new ArrayList<String>();
    private CareUsersAdapter mAdapter;  // RecyclerView的适配器

    private ImageButton mReturn;
    private ImageButton mOK;
    private ImageButton mDelete;
    private TextView mNewUser;

    private View.OnClickListener mOnClickListener;  // RecyclerView中每个按钮的点击监听
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_users);

        // 初始化RecyclerViews
        mRecyclerView = findViewById(R.id.Users_Content);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // 从配置文件中获取用户列表，初始化数据适配器
        list.add("User");
        // The stored list is filtered so that "User" appears only once, in front. For example,
        // stored ["User", "Ann"] gives ["User", "Ann"].
        ArrayList<String> allUser = UserAccountManager.getAllUser(this);
        for (int k = 0; k < allUser.size(); k++) {
            if (!"User".equals(allUser.get(k))) {
                list.add(allUser.get(k));
            }
        }

        // 设置适配器和数据
        mAdapter = new CareUsersAdapter(list, this);
        mRecyclerView.setAdapter(mAdapter);

        // 初始状态下滚动到第一项
        mRecyclerView.scrollToPosition(0);

        //添加按钮初始化
        mReturn = findViewById(R.id.Users_Return);
        mOK = findViewById(R.id.Users_OK);
        mDelete = findViewById(R.id.Users_Delete);
        mNewUser = findViewById(R.id.Users_NewUser);

        // 按钮监听
        mReturn.setOnClickListener(onClickListener);
        mOK.setOnClickListener(onClickListener);
        mDelete.setOnClickListener(onClickListener);
        // This listener on mNewUser is replaced later in setListeners, since a view keeps only one
        // click listener; New User taps therefore reach the add-user branch.
        mNewUser.setOnClickListener(onClickListener);


        // 定义RecyclerView（即CareUsers）中单个Item的点击监听
        setListeners();
    }

    /**
     * RecyclerView（即CareUsers）中单个Item的点击监听定义
     */
    private void setListeners() {
        // Each click first clears the New User highlight and resets the state, and only then
        // applies the state for the control that was tapped.
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNewUser.setBackgroundResource(R.color.opcom_care_normal_color);
                mFocusStatus = STATE_NONE;

                switch (v.getId()){
                    case R.id.UsersName:
                        // The tag is read as the row position, so a row without a tag does nothing
                        // beyond the reset above.
                        if (v.getTag() == null){
                            break;
                        }
                        mFocusStatus = STATE_OTHERUSER_SELECT;
                        int pos = (int)v.getTag();
                        // Position 0 is the fixed "User" entry, which gets no delete button; every
                        // other row shows it.
                        if (pos == 0){
                            IshideDeleteBtn(true);
                        }else {
                            IshideDeleteBtn(false);
                        }

                        String userTitle = ((TextView)v).getText().toString();

                        // 更新当前用户
                        UserAccountManager.setCurrentUser(UserActivity.this, userTitle);

                        // 更改Adapter的焦点项目
                        mAdapter.setFocusUser(pos);
                        break;

                    case R.id.Users_NewUser:
                        mNewUser.setBackgroundResource(R.color.transparent12);
                        mFocusStatus = STATE_NEWUSER_SELECT;
                        IshideDeleteBtn(true);

                        UserAccountManager.showAddUserDialog(UserActivity.this, new UserAccountManager.ActionListeners() {
                            @Override
                            public void afterConfirm() {
                            }

                            @Override
                            public void afterConfirm(String userName) {
                                // TextUtils.isEmpty is true for both null and "", so a blank name
                                // adds nothing.
                                if (TextUtils.isEmpty(userName) || TextUtils.equals(userName, "")) {
                                    return;
                                }

                                // 执行添加操作
                                UserAccountManager.setCurrentUser(UserActivity.this, userName);
                                UserAccountManager.IsAddUserExist(UserActivity.this,userName,true);
                                // showAllUsers sets the raw stored list, and updateUsersAccountSet
                                // then replaces it with the list that has "User" in front, which
                                // is what stays shown.
                                showAllUsers();
                                updateUsersAccountSet();
                            }

                            @Override
                            public void afterCancel() {
                            }
                        });

                        // -1 matches no row, so no row keeps focus while New User is chosen.
                        mAdapter.setFocusUser(-1);
                        break;
                }
            }
        };

        // Must run after mAdapter and mNewUser are assigned in onCreate, because both are used
        // here.
        mAdapter.setListeners(mOnClickListener);
        mNewUser.setOnClickListener(mOnClickListener);
    }

    /** 监听OK、Delete、Return按钮 */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only Delete, Return and OK reach this handler, since New User's listener is
            // replaced.
            VoiceManager.clickVoice(UserActivity.this, new VoiceManager.ActionListeners(){
                @Override
                public void afterComplete() {
                }
            });


            switch (v.getId()){
                case R.id.Users_Delete:
                    doDeleteUserAccount();
                    break;
                case R.id.Users_Return:
                    onBackPressed();
                    break;
                case R.id.Users_OK:
                    onBackPressed();
                    break;
            }
        }
    };

    // 按quit时返回
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();

        this.startActivity(new Intent(this, MenuActivity.class));
    }


    /**
     * 点击删除按钮后的处理函数
     * 弹出确认对话框，确认后删除当前用户
     */
    public void doDeleteUserAccount() {

        UserAccountManager.showDeleteUserDialog(this, new UserAccountManager.ActionListeners(){
            @Override
            public void afterConfirm() {

                // The account record is removed first, then the folder, and only then is the
                // current user switched to "User". The folder name is taken from
                // SPreferences.getUserName before that switch.
                IshideDeleteBtn(true);

                // 以下是执行删除操作
                UserAccountManager.delExistUser(UserActivity.this,UserAccountManager.getCurrentUser(UserActivity.this));
                deleteUserFolder();
                UserAccountManager.setCurrentUser(UserActivity.this,"User");

                // 刷新RecyclerView中的用户列表
                updateUsersAccountSet();

            }

            @Override
            public void afterConfirm(String userName) {
                IshideDeleteBtn(true);
            }

            @Override
            public void afterCancel() {
            }
        });
    }

    private void deleteUserFolder() {
        UserAccountManager.getCurrentUser(this);
        // adapter数据更新
        ArrayList<String> users = UserAccountManager.getAllUser(this);
        mAdapter.setItemDataSet(users);

        // 用户目录的删除
        String rootPath = PathConfig.getRootPath();
        String ROOT_PROJECT_PATH = "/OPCOMCare/"; //应用根目录
        // For user "Ann" this removes the root path followed by "/OPCOMCare/Ann/".
        ResetActivity.deleteDir(rootPath + ROOT_PROJECT_PATH + SPreferences.getUserName(UserActivity.this) + "/");
    }

    /**
     * Puts "User" in front of the stored list and shows the result. Unlike onCreate, it filters
     * out no entry. It returns the list it set on the adapter.
     */
    public ArrayList updateUsersAccountSet() {
        // 数据更新
        ArrayList<String> users = new ArrayList<>();
        users.add("User");
        users.addAll(UserAccountManager.getAllUser(this));
        mAdapter.setItemDataSet(users);

        return users;
    }

    private void showAllUsers() {
        UserAccountManager.getCurrentUser(this);
        ArrayList<String> users = UserAccountManager.getAllUser(this);
        mAdapter.setItemDataSet(users);
    }

    /**
     * The flag is inverted: true hides the button and false shows it.
     */
    public void  IshideDeleteBtn(boolean isHideDeleteBtn){
        if(isHideDeleteBtn){
            showDeleteBtn(false);
        }else{
            showDeleteBtn(true);
        }
    }

    private void showDeleteBtn(boolean show) {
        if (show) {
            mDelete.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout, so the other controls do not
            // shift.
            mDelete.setVisibility(View.INVISIBLE);
        }
    }
}
