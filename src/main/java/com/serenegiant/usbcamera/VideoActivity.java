/*
 * Plays a stored video in a VideoView and lets the user step through the other .mp4 entries of
 * PlayActivity.mDataSet with horizontal swipes. The user can also share the current video through
 * an ACTION_SEND intent or delete it from an in-layout confirmation panel. onCreate wires the
 * views, loads the path from the "url" extra, then builds mVideos and points index at that path.
 * Playback state is shared between mediaPlayer, which setListeners replaces on each load and
 * onPrepared swaps for the VideoView's own player, and mVideoHandler, which refreshes the time
 * labels and seek bar. Pause paths show mContentPause and remove pending UPDATE_UI messages, while
 * start paths hide the overlays and post UPDATE_UI.
 */
package com.serenegiant.usbcamera;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.opcom.carev2.R;
import com.norretro.ralvator.util.Apps;
import com.norretro.ralvator.util.FileDataManager;
import com.norretro.ralvator.util.VoiceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoActivity extends Activity {
    private VideoView mContentRecipient;
    private LinearLayout mDelDialog;
    private TextView mDeleteBtn;
    private TextView mCancelBtn;
    private FrameLayout mContentRecipientParent;
    private String mFileUrl;
    private String mFilePath;
    private ImageView mContentPause;
    private TextView mVideo_time;
    private TextView mVideo_name;
    private TextView mTvTimeCurrent;
    private SeekBar mSbProgressSeekbar;
    private ImageView mContentPlay;
    private ImageButton mReturn;
    private ImageButton mShare;
    private ImageButton mDelete;
    private MediaPlayer mediaPlayer;
    /**
     * Paths of the .mp4 items of PlayActivity.mDataSet, in data-set order; index selects the one
     * shown.
     */
    private List<String> mVideos=new ArrayList<>();
    /**
     * mPosX/mPosY are taken on ACTION_DOWN and mCurPosX/mCurPosY on each ACTION_MOVE; ACTION_UP
     * compares the two X values to classify the gesture.
     */
    private float mPosX, mPosY, mCurPosX, mCurPosY;
    /**
     * If no entry of mVideos equals the "url" path, index keeps this starting value of 1.
     */
    private int index=1;
    /**
     * Holds only the Uri being shared; it is cleared before each share.
     */
    private ArrayList<Uri> uri=new ArrayList<>();
    private FileDataManager mFileDataManagerHandler = Apps.getFileDataManagerHandler();
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every click first calls VoiceManager.clickVoice with an empty completion callback,
            // then dispatches on the view id.
            VoiceManager.clickVoice(VideoActivity.this, new VoiceManager.ActionListeners() {
                @Override
                public void afterComplete() {

                }
            });
            switch (v.getId()) {
                case R.id.PlayBack_Return:
                    onBackPressed();
                    break;
                case R.id.PlayBack_Delete:
                    // Deletes mVideos.get(index), the video currently shown, rather than mFileUrl,
                    // since swipes may have moved away from the first video. On confirm the
                    // activity leaves through onBackPressed, which reopens PlayActivity.
                    showDeleteDialog(mVideos.get(index), new FileDataManager.ActionListeners() {
                        @Override
                        public void afterConfirm() {
                                onBackPressed();
                        }

                        @Override
                        public void afterCancel() {
                        }
                    });
                    break;
                case R.id.PlayBack_Share:
                    // Pauses and stops the UI loop before sharing, leaving mContentPause visible
                    // so a tap resumes playback on return.
                    mediaPlayer.pause();
                    mContentPause.setVisibility(View.VISIBLE);
                    mVideoHandler.removeMessages(UPDATE_UI);
                    uri.clear();
                    // getUri gives a FileProvider content Uri on Android 7.0 and above and a file
                    // Uri below it.
                    uri.add(getUri(mVideos.get(index)));
                    Log.e("SelectActivity","uri"+uri.get(0));
                    Log.e("SelectActivity","videos"+mVideos.get(index));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("video/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri.get(0));
                    startActivity(intent);  // 启动分享页面
                    break;
            }
        }

    };

    /*显示删除PopWnd*/
    public void showDeleteDialog(String filePath, FileDataManager.ActionListeners mListener) {
        // Works as a toggle: a call while the panel is visible only hides it, without storing
        // filePath or rebinding listeners.
        if (mDelDialog.getVisibility() == View.VISIBLE) {
            mDelDialog.setVisibility(View.GONE);
            return;
        }
        // Kept in a field so the delete button reads the path when pressed.
        mFilePath = filePath;
        // Raises the panel so it draws above the VideoView.
        mDelDialog.bringToFront();
        mDelDialog.setVisibility(View.VISIBLE);
        // Tapping the panel background dismisses it like Cancel.
        mDelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDeleteDialog();
            }
        });
        // Listeners are rebound on every show, so the latest mListener replaces earlier ones.
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty path skips the deletion, but afterConfirm still runs and the panel
                // closes.
                if (!TextUtils.isEmpty(mFilePath))
                    mFileDataManagerHandler.deleteSingleFile(mFilePath);
                if (mListener != null)
                    mListener.afterConfirm();
                closeDeleteDialog();
            }
        });
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDeleteDialog();
            }
        });
    }

    /*关闭删除PopWnd*/
    public void closeDeleteDialog() {
        // Does nothing when the panel is already hidden.
        if (mDelDialog.getVisibility() == View.VISIBLE) {
            mDelDialog.setVisibility(View.GONE);
        }
    }
    /*触摸滑动*/
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true at the end consumes every touch, so the VideoView gets no default
            // touch handling.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.e("SelectActivity", "ACTION_DOWN");
                    mPosX = event.getX();
                    mPosY = event.getY();
                    mCurPosX = mPosX;
                    mCurPosY = mPosY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.e("SelectActivity", "ACTION_MOVE");
                    mCurPosX = event.getX();
                    mCurPosY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    Log.e("SelectActivity", "ACTION_UP");
                    // Only horizontal travel of more than 25 px counts as a swipe; vertical travel
                    // is ignored. A finger moving right goes to the previous video and one moving
                    // left goes to the next. Example: down at x=100 and up at x=140 gives 40 > 25,
                    // so index is decremented. Travel of 25 px or less, including a plain tap,
                    // falls to the final branch and pauses.
                    if (mCurPosX - mPosX >  0
                            && (Math.abs(mCurPosX - mPosX) > 25)) {
                        //向左滑动
                        Log.e("SelectActivity", "向左滑動");
                        // Swipes change video only while nothing is playing; at index 0 there is
                        // no previous video.
                        if (index!=0 && !mediaPlayer.isPlaying()) {
                            index--;
                            File file = new File(mVideos.get(index));
                            String date=new SimpleDateFormat("yyyy-MM-dd").format(new Date(file.lastModified()));
                            mVideo_name.setText(file.getName() +"   "+date);
                            // The old loop is removed first so that only the chain posted by
                            // loadVideoView remains.
                            mVideoHandler.removeMessages(UPDATE_UI);
                            // Creates a new placeholder player and rebinds the listeners before
                            // the next video is prepared.
                            setListeners();
                            loadVideoView(mVideos.get(index));
                            mContentPause.setVisibility(View.GONE);
                            mContentPlay.setVisibility(View.GONE);
                        }
                    } else if (mCurPosX - mPosX < 0
                            && (Math.abs(mCurPosX - mPosX) > 25)) {
                        //向右滑动
                        Log.e("SelectActivity", "向右滑动");
                        // Upper bound: the last entry has no next video.
                        if (index<mVideos.size()-1 && !mediaPlayer.isPlaying()) {
                            index++;
                            File file = new File(mVideos.get(index));
                            String date=new SimpleDateFormat("yyyy-MM-dd").format(new Date(file.lastModified()));
                            mVideo_name.setText(file.getName() +"   "+date);
                            mVideoHandler.removeMessages(UPDATE_UI);
                            setListeners();
                            loadVideoView(mVideos.get(index));
                            mContentPause.setVisibility(View.GONE);
                            mContentPlay.setVisibility(View.GONE);
                        }
                    } else {
                        // A tap only pauses and shows the resume overlay; resuming happens through
                        // mContentPause's click listener.
                        if(mediaPlayer!=null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                            }
                            mContentPause.setVisibility(View.VISIBLE);
                            mVideoHandler.removeMessages(UPDATE_UI);
                        }
                    }
                    break;
            }
            return true;
        }
    };

    private boolean flag = true;
    private static final int UPDATE_UI = 1;
    /**
     * Polls playback every 500 ms while a video runs. Each step re-posts itself, so every path
     * that starts it must be matched by removeMessages(UPDATE_UI) when playback stops, or the loops
     * pile up.
     */
    private Handler mVideoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Positions are in milliseconds. The seek bar max is reset on every tick, so it
            // follows the duration once that is known.
            if (msg.what == UPDATE_UI) {
                int current = mediaPlayer.getCurrentPosition();
                int totalDuration = mediaPlayer.getDuration();
                updateTime(mTvTimeCurrent, current);
                updateTime(mVideo_time, totalDuration);
                mSbProgressSeekbar.setMax(totalDuration);
                mSbProgressSeekbar.setProgress(current);
                mVideoHandler.sendEmptyMessageDelayed(UPDATE_UI, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; the flag stays on the window while the activity lives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕开启
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        /*获取ID*/
        mContentRecipient = findViewById(R.id.Video_ContentRecipient);
        mContentRecipientParent = findViewById(R.id.Video_ContentRecipientParent);
        mContentPause = findViewById(R.id.Video_ContentPause);
        mContentPlay = findViewById(R.id.Video_ContentPlay);
        mVideo_name = findViewById(R.id.Video_name);
        mVideo_time = findViewById(R.id.time);
        mTvTimeCurrent = findViewById(R.id.time1);
        mSbProgressSeekbar = findViewById(R.id.sb_progress_seekbar);
        // The seek bar listener is bound before any video loads.
        synchScrollSeekBarAndTime();
        mContentRecipient.setOnTouchListener(onTouchListener);
        mDelDialog = findViewById(R.id.PlayBack_DelDialog);
        mDeleteBtn = findViewById(R.id.PlayBack_DeleteBtn);
        mCancelBtn = findViewById(R.id.PlayBack_CancelBtn);
        mReturn = findViewById(R.id.PlayBack_Return);
        mDelete = findViewById(R.id.PlayBack_Delete);
        mDelete.setOnClickListener(onClickListener);
        mReturn.setOnClickListener(onClickListener);
        mShare=findViewById(R.id.PlayBack_Share);
        mShare.setOnClickListener(onClickListener);
        /****************************初始化******************************************/
        setListeners();
        /*获取视频路径和视频名字*/
        mFileUrl = getIntent().getStringExtra("url");
        File file = new File(mFileUrl);
        // The title shows the file name, three spaces, then the last-modified date as yyyy-MM-dd.
        String date=new SimpleDateFormat("yyyy-MM-dd").format(new Date(file.lastModified()));
        mVideo_name.setText(file.getName() +"   "+date);
        loadVideoView(mFileUrl);

        /*加入视频数组*/
        for(int n=0;n<PlayActivity.mDataSet.size();n++){
            File f = new File(PlayActivity.mDataSet.get(n).getUrl());
            if(f.getName().endsWith("mp4")==true){
                mVideos.add(PlayActivity.mDataSet.get(n).getUrl());
            }
        }
        // Compares File.getPath() with the raw url string; if several entries match, the last one
        // wins.
        for(int n=0;n<mVideos.size();n++){
            File file1 = new File(mVideos.get(n));
            if(file1.getPath().equals(mFileUrl)){
                index=n;
            }
        }
        // Both overlays stay hidden because playback starts on its own.
        mContentPause.setVisibility(View.GONE);
        mContentPlay.setVisibility(View.GONE);

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses without releasing the player; the visible overlay lets the user resume on return.
        if(mediaPlayer!=null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mContentPause.setVisibility(View.VISIBLE);
            mVideoHandler.removeMessages(UPDATE_UI);
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the activity also finishes and starts PlayActivity.
        // Because of this, the Return button, a confirmed delete and system back all land on
        // PlayActivity.
        super.onBackPressed();
        if(mediaPlayer!=null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mContentPause.setVisibility(View.VISIBLE);
            mVideoHandler.removeMessages(UPDATE_UI);
        }

        finish();
        startActivity(new Intent(this, PlayActivity.class));

    }
    private Uri getUri(String path) {
        File file = new File(path);
        //将File转换成Uri
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//android 7.0以上
            // The authority is the package name plus ".FileProvider". It must match a declared
            // provider, or getUriForFile throws IllegalArgumentException.
            imageUri = FileProvider.getUriForFile(this.getApplicationContext(), getApplication().getPackageName() + ".FileProvider", file);
        } else {//android7.0以下
            imageUri = Uri.fromFile(file);
        }
        return imageUri;
    }
    // 把文件的指定路径转换成Uri
    public static Uri getMediaUriFromPath(Context context, String path) {
        Uri mediaUri;
        //获取外部存储Media的content uri
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Takes the text after the last '/', for example "/a/b/c.jpg" gives "c.jpg". A path with
        // no '/' gives lastIndexOf -1, so the start is 0 and the whole path is used.
        String imageName = path.substring(path.lastIndexOf("/") + 1);//取出文件的名字
        //按文件名过滤
        Cursor cursor = context.getContentResolver().query(externalUri, null, MediaStore.Images.Media.DISPLAY_NAME + "= ?", new String[]{imageName}, null);
        if (cursor.moveToFirst()) {//如果cursor中有内容
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            mediaUri = ContentUris.withAppendedId(externalUri, id);
        } else {
            //如果文件不存在就返回一个null值
            mediaUri = null;
        }
        cursor.close();
        return mediaUri;
    }
    // 查找图片的content uri，不存在时插入媒体库
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        // Matches on the DATA column, the absolute path, so the folder counts here, unlike
        // getMediaUriFromPath.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            // Builds the result from the fixed external images base plus the row id.
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // A file that exists but is not indexed gets a new row holding only its path, and the
            // inserted Uri is returned; a missing file returns null.
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

        private void setListeners() {
        // The new player is not attached to the VideoView. It keeps mediaPlayer non-null until
        // onPrepared swaps in the VideoView's instance.
        mediaPlayer = new MediaPlayer();
        mContentRecipient.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Later pause, seek and position calls must target this instance, because it is
                // the one rendering the video. The placeholder it replaces is released.
                if (mediaPlayer != mp) {
                    mediaPlayer.release();
                }
                mediaPlayer = mp;
                mediaPlayer.start();
                mVideoHandler.sendEmptyMessage(UPDATE_UI);
                mContentPlay.setVisibility(View.GONE);
                mContentPause.setVisibility(View.GONE);
            }
        });
        // Tapping the parent pauses; touches on the VideoView itself go to onTouchListener
        // instead.
        mContentRecipientParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    mContentPause.setVisibility(View.VISIBLE);
                    mVideoHandler.removeMessages(UPDATE_UI);
                }
            }
        });
        // Resumes from the current position and restarts the UI loop.
        mContentPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    mContentPlay.setVisibility(View.GONE);
                    mContentPause.setVisibility(View.GONE);
                    mVideoHandler.sendEmptyMessage(UPDATE_UI);
                }
            }
        });
        // After completion, onCompletion has already sought to 0, so start here replays from the
        // beginning.
        mContentPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    /** 实现重新播放功能 **/
                    mContentPlay.setVisibility(View.GONE);
                    /** 进行再次播放 **/
                    mediaPlayer.start();
                    mContentPlay.setVisibility(View.GONE);
                    mContentPause.setVisibility(View.GONE);
                    mVideoHandler.sendEmptyMessage(UPDATE_UI);
                }
            }
        });
        mContentRecipient.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Hides the pause overlay so only the replay overlay shows at the end.
                if (mContentPause.getVisibility() == View.VISIBLE) {
                    mContentPause.setVisibility(View.GONE);
                }
                    /* 恢复到视频的起始位置 */
                if (mediaPlayer != null) {
                    // Rewinds so that a later start plays from the beginning.
                    mediaPlayer.seekTo(0);
                    /*从文档中获取到当视频播放完成时，mediaPlayer会出于PlaybackCompleted state。根据这个状态码可以显示重新播放。*/
                    mContentPlay.setVisibility(View.VISIBLE);
                }

            }
        });
    }
    public void updateTime(TextView textView, int millisecond) {
        // Integer division truncates the milliseconds. Example: 3,725,400 ms is 3725 s, so hh=1,
        // mm=2, ss=5 and the text is "01:02:05"; 65,000 ms gives "01:05".
        int second = millisecond / 1000;
        int hh = second / 3600;
        int mm = second % 3600 / 60;
        int ss = second % 60;
        String strTemp = null;
        // Hours appear only when nonzero, so times under an hour show as mm:ss.
        if (0 != hh) {
            strTemp = String.format("%02d:%02d:%02d", hh, mm, ss);
        } else {
            strTemp = String.format("%02d:%02d", mm, ss);
        }
        textView.setText(strTemp);
    }
    /*
    加载视频文件
     */
    public void loadVideoView(String path) {
        // The path is parsed directly as a Uri, with no file scheme added.
        Uri uri = Uri.parse(path);
        mContentRecipient.setVideoURI(uri);
        // Called before preparation ends; VideoView defers the start until it is prepared.
        mContentRecipient.start();
        /*开始播放时，让VideoView获取焦点。*/
        mContentRecipient.requestFocus();
        mContentPause.setVisibility(View.GONE);
        Log.e("SelectActivity", "loadVideoView");
        // Polling begins here, before onPrepared has swapped in the VideoView's player.
        mVideoHandler.sendEmptyMessage(UPDATE_UI);
    }
    /*
    同步滚动条和时间
     */
    private void synchScrollSeekBarAndTime() {

        mSbProgressSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for both user drags and the handler's setProgress, so the current-time
                // label follows both.
                updateTime(mTvTimeCurrent, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the loop during a drag so handler ticks do not pull the thumb back.
                mVideoHandler.removeMessages(UPDATE_UI);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Seeks only on release; progress is in milliseconds because the max is set to the
                // duration.
                mediaPlayer.seekTo(progress);
                // Restarts the UI loop even when paused; this refreshes the labels but does not
                // resume playback.
                mVideoHandler.sendEmptyMessage(UPDATE_UI);
            }
        });
    }
}
