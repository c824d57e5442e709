/*
 * Lists the current user's saved videos (.mp4) and images (.jpg, .png) in a five-column grid.
 * loadFiles builds the list from FileDataManager and hands it to both the adapter and the
 * presenter. The presenter keeps the checked state and calls back here to open a viewer or refresh
 * the adapter. The delete button either shows or hides the select-all controls, or, when items are
 * checked, opens a dialog whose confirm reloads the list from disk.
 */
package com.serenegiant.usbcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opcom.carev2.R;
import com.norretro.ralvator.util.AppLanguage;
import com.norretro.ralvator.util.Apps;
import com.norretro.ralvator.util.FileDataManager;
import com.norretro.ralvator.util.SPreferences;
import com.norretro.ralvator.util.UserAccountManager;
import com.norretro.ralvator.util.VoiceManager;
import com.norretro.ralvator.views.RecycleViewAdapter;
import com.norretro.ralvator.views.RecycleViewPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayActivity extends Activity {
    private ImageButton mReturn;
    private ImageButton mDelete;
    private TextView mTitle;
    private ImageButton mSelected;
    private ImageButton mDeSelect;
    private ImageButton mShare;
    private RecycleViewPresenter mRecyclePresenter;
    private RecycleViewAdapter mRecycleAdapter = null;

    private RecyclerView mRecyclerView;
    private LinearLayout mDelDialog;
    /**
     * Holds the current list and is replaced by a new list on every loadFiles call. It is public
     * and static, so it outlives this activity instance.
     */
    public static ArrayList<RecycleViewAdapter.Helper> mDataSet;
    private TextView mCancelBtn;
    private TextView mDeleteBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLanguage.ChangeLocale(this, SPreferences.getLangName(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback1);
        mReturn = findViewById(R.id.PlayBack_Return);
        mSelected = findViewById(R.id.PlayBack_Selected);
        mDeSelect = findViewById(R.id.PlayBack_DeSelect);
        mDelete = findViewById(R.id.PlayBack_Delete);
        mTitle = findViewById(R.id.PlayBack_Title);
        mShare = findViewById(R.id.PlayBack_Share);
        // initRecycleView must run before loadFiles, because loadFiles calls into both the adapter
        // and the presenter. The adapter starts with whatever mDataSet held before, and loadFiles
        // replaces that list straight away.
        initRecycleView();
        loadFiles();
        mReturn.setOnClickListener(onClickListener);
        mDelete.setOnClickListener(onClickListener);
        mSelected.setOnClickListener(onClickListener);
        mDeSelect.setOnClickListener(onClickListener);
    }

    public void showDeleteDialog() {
        // On confirm the whole list is rebuilt from disk rather than patched. Cancel changes
        // nothing.
        showDeleteDialog(this, new FileDataManager.ActionListeners() {
            @Override
            public void afterConfirm() {
                loadFiles();
            }

            @Override
            public void afterCancel() {

            }
        });
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VoiceManager.clickVoice(PlayActivity.this, new VoiceManager.ActionListeners() {
                @Override
                public void afterComplete() {

                }
            });
            switch (v.getId()) {
                case R.id.PlayBack_Return:
                    onBackPressed();
                    break;
                case R.id.PlayBack_Selected:
                    mRecyclePresenter.showAllChecked();
                    break;
                case R.id.PlayBack_DeSelect:
                    mRecyclePresenter.showAllUnCheck();
                    break;
                case R.id.PlayBack_Delete:
                    // With nothing checked, the delete button toggles selection mode. If the
                    // select buttons became visible, all items are unchecked; if they were hidden,
                    // the check marks are hidden too. With one or more items checked, it asks to
                    // delete them instead.
                    if (mRecyclePresenter.getItemDataChecked().size() == 0) {
                        if (toggleSelectButtons())
                            mRecyclePresenter.showAllUnCheck();
                        else
                            mRecyclePresenter.hideCheckStatus();
                    } else {
                        showDeleteDialog();
                    }
                    break;
            }
        }
    };
    private void startIntent(Class<?> cls)
    {
        finish();
        startActivity(new Intent(this, cls));
    }

    public void showDeleteDialog(Context context, FileDataManager.ActionListeners listeners) {
        mFileDataManagerHandler.showDeleteDialog(context, mRecyclePresenter, listeners);
    }

    /**
     * Returns true only when both buttons were invisible, and then shows them. Any other mix,
     * including just one visible, hides both and returns false.
     */
    public boolean toggleSelectButtons()
    {
        if(mSelected.getVisibility() == View.INVISIBLE && mDeSelect.getVisibility() == View.INVISIBLE)
        {
            mSelected.setVisibility(View.VISIBLE);
            mDeSelect.setVisibility(View.VISIBLE);
            return true;
        }
        else
        {
            mSelected.setVisibility(View.INVISIBLE);
            mDeSelect.setVisibility(View.INVISIBLE);
            return false;
        }
    }

    private void initRecycleView() {
        // Both open callbacks put the position and path into the "mPosition" and "url" extras,
        // start the viewer and then finish this screen.
        mRecyclePresenter = new RecycleViewPresenter(new RecycleViewAdapter.Adapter_PresenterListener() {
            @Override
            public void showVideoContent(String url, int i) {
                Intent _intent = new Intent();
                _intent.putExtra("mPosition", i);
                _intent.putExtra("url", url);
                _intent.setClass(PlayActivity.this, VideoActivity.class);
                startActivity(_intent);
                finish();
            }

            @Override
            public void showImageContent(String url, int i) {
                Intent _intent = new Intent();
                _intent.putExtra("mPosition", i);
                _intent.putExtra("url", url);
                _intent.setClass(PlayActivity.this, IamgeActivity.class);
                startActivity(_intent);
                finish();
            }

            @Override
            public void refreshAdapter(ArrayList<RecycleViewAdapter.Helper> newDataSet) {
                mRecycleAdapter.setItemDataSet(newDataSet);
            }

            @Override
            public void refreshAdapter(ArrayList<RecycleViewAdapter.Helper> newDataSet, int position) {
                mRecycleAdapter.setItemDataSet(newDataSet, position);
            }
        });
        mRecyclerView = findViewById(R.id.PlayBack_FileRecycleView);
        // SPAN_COUNT is a field initializer, so it is already 5 when this runs during onCreate, as
        // is mFileDataManagerHandler.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        mRecycleAdapter = new RecycleViewAdapter(this, mRecyclePresenter, mDataSet);
        mRecyclerView.setAdapter(mRecycleAdapter);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    private int SPAN_COUNT = 5;
    private ArrayList<Uri> uri = new ArrayList<>();
    /**
     * The name checks are case-sensitive, so a name ending in ".MP4" or ".JPG" is skipped. Files
     * of any other type are left out, and the order from getCareUserFolderSet is kept.
     */
    private void loadFiles() {
        mDataSet = new ArrayList<>();
        String userName = UserAccountManager.getCurrentUser(this);
        Log.e("SelectActivity", "aaa" + userName);
        List<File> fileList = mFileDataManagerHandler.getCareUserFolderSet(userName);
        for (int i = 0; i < fileList.size(); i++) {
            if (fileList.get(i).getName().endsWith(".mp4")) {
                mDataSet.add(new RecycleViewAdapter.Helper(false, FileDataManager.FileType.Video, fileList.get(i).getPath(), false));
            } else if (fileList.get(i).getName().endsWith(".jpg") || fileList.get(i).getName().endsWith(".png")) {
                mDataSet.add(new RecycleViewAdapter.Helper(false, FileDataManager.FileType.Image, fileList.get(i).getPath(), false));
            }
        }
        // The same new list goes to the adapter for display and to the presenter for selection, so
        // both work on one list.
        mRecycleAdapter.setItemDataSet(mDataSet);
        mRecyclePresenter.setItemDataSet(mDataSet);
    }

    private FileDataManager mFileDataManagerHandler = Apps.getFileDataManagerHandler();
}
