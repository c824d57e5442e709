/*
 * Shows one photo at a time from the image files listed in PlayActivity.mDataSet, and lets the
 * user swipe between them, share, delete, or send the current one off for analysis. onCreate must
 * run first: it fills mPhotos and sets index, and every later action reads the photo at that
 * index. Analysis is a chain of three network calls: login posts a serial for a token, uploadImage
 * posts the photo with that token, and ImageDownloader saves the result image it names. Each step
 * runs on OkHttp's background thread. Every way the chain ends hides the progress bar and shows a
 * dialog on the UI thread.
 */
package com.serenegiant.usbcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.opcom.carev2.R;
import com.norretro.ralvator.util.Apps;
import com.norretro.ralvator.util.FileDataManager;
import com.norretro.ralvator.util.PathConfig;
import com.norretro.ralvator.util.SPreferences;
import com.norretro.ralvator.util.VoiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class IamgeActivity extends Activity {
    /**
     * Root for the login and upload requests; it comes from the "analysis.url" system property
     * when set. The download URL comes from the upload reply instead.
     */
    private final String mBaseUrl = System.getProperty("analysis.url", "https://api.photo-analysis.example");

    private SubsamplingScaleImageView mContentRecipient;
    private TextView mImage_name;
    private ImageButton mReturn;
    private ImageButton mDelete, mShare,PlayBack_Ai;
    /**
     * Touch coordinates: mPosX/mPosY hold where the finger went down, and mCurPosX/mCurPosY hold
     * the last move position; ACTION_UP compares the two.
     */
    private float mPosX;
    private float mPosY;
    private float mCurPosX;
    private float mCurPosY;
    private RelativeLayout layout_progessbar;

    /**
     * URLs of the jpg/png entries of PlayActivity.mDataSet, kept in dataset order so swiping
     * follows the list screen's order.
     */
    private List<String> mPhotos;
    private int mPosition;

    private LinearLayout mDelDialog;
    private TextView mDeleteBtn;
    private TextView mCancelBtn;

    private String mFilePath;
    private String mFileUrl;

    /**
     * Position in mPhotos of the photo on screen, used by share, delete, upload and swipe; it
     * keeps its starting value 1 when onCreate finds no matching path.
     */
    private int index = 1;
    /**
     * Reused for every share; it is cleared first, so it holds exactly one URI when the intent is
     * sent.
     */
    private ArrayList<Uri> uri = new ArrayList<>();
    private FileDataManager mFileDataManagerHandler = Apps.getFileDataManagerHandler();

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        mPhotos = new ArrayList<>();
        mContentRecipient = findViewById(R.id.Image_ContentRecipient);
        mImage_name = findViewById(R.id.Image_name);
        mContentRecipient.setMaxScale(5.0f);
        mContentRecipient.setOnTouchListener(onTouchListener);

        mShare = findViewById(R.id.PlayBack_Share);
        mShare.setVisibility(View.VISIBLE);
        mReturn = findViewById(R.id.PlayBack_Return);
        mDelete = findViewById(R.id.PlayBack_Delete);
        PlayBack_Ai = findViewById(R.id.PlayBack_Ai);
        layout_progessbar = findViewById(R.id.layout_progessbar);

        mShare.setOnClickListener(onClickListener);
        mDelete.setOnClickListener(onClickListener);
        mReturn.setOnClickListener(onClickListener);
        PlayBack_Ai.setOnClickListener(onClickListener);


        mDelDialog = findViewById(R.id.PlayBack_DelDialog);
        mDeleteBtn = findViewById(R.id.PlayBack_DeleteBtn);
        mCancelBtn = findViewById(R.id.PlayBack_CancelBtn);

        Intent intent = getIntent();
        // The "url" extra is required, since new File(null) throws a NullPointerException.
        mFileUrl = intent.getStringExtra("url");
        mPosition = intent.getIntExtra("mPosition", 0);
        File file = new File(mFileUrl);
        //设置时间格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        //调用format将参数Date类型转换成String类型
        String format = dateFormat.format(new Date(file.lastModified()));
        // The title is the file name plus its modification day; a missing file has lastModified 0,
        // which formats as 1970-01-01.
        mImage_name.setText(file.getName() + "   " + format);
        showImage(mFileUrl);
        // Reads the static PlayActivity.mDataSet, which must already be filled when this activity
        // starts.
        for (int i = 0; i < PlayActivity.mDataSet.size(); i++) {
            Log.e("SelectActivity","mdatas "+"" + PlayActivity.mDataSet.size());
            File f = new File(PlayActivity.mDataSet.get(i).getUrl());
            // This is a plain suffix test with no dot, so any name ending in "jpg" or "png", in
            // either case, counts.
            String name = f.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith("jpg") || name.endsWith("png")) {
                mPhotos.add(PlayActivity.mDataSet.get(i).getUrl());
                Log.e("SelectActivity", "mdatas " + PlayActivity.mDataSet.get(i).getUrl());
            }
        }
        // Both paths are compared in File's normal form, so "a//b" matches "a/b".
        for(int i = 0;i < mPhotos.size();i++){
            File file1 = new File(mPhotos.get(i));
            String imgName = file1.getPath();
            // No break, so if the same path appears twice the last position wins.
            if (imgName.equals(file.getPath()))
                index =i;
        }
    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click sound's completion callback is empty, so the action below runs at once
            // rather than after the sound.
            VoiceManager.clickVoice(IamgeActivity.this, new VoiceManager.ActionListeners() {
                @Override
                public void afterComplete() {

                }
            });
            switch (v.getId()) {
                case R.id.PlayBack_Ai:
                    // Starts the asynchronous chain; the progress bar shown next is hidden only by
                    // one of the chain's final UI runnables.
                    login();
                    layout_progessbar.setVisibility(View.VISIBLE);
                    break;
                case R.id.PlayBack_Share:
                    uri.clear();
                    // Shares the photo currently on screen; ACTION_SEND_MULTIPLE is used even
                    // though the list has one entry.
                    uri.add(getUri(mPhotos.get(index)));
                    Intent imageIntent = new Intent();
                    imageIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    imageIntent.setType("image/*");
                    // The grant flags let the receiving app open a FileProvider content URI from
                    // getUri.
                    imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    imageIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(imageIntent, ""));
                    break;

                case R.id.PlayBack_Delete:
                    showDeleteDialog(mPhotos.get(index), new FileDataManager.ActionListeners() {
                        @Override
                        public void afterConfirm() {
                            // After the file is deleted, leaves through onBackPressed, which
                            // reopens PlayActivity.
                            IamgeActivity.this.onBackPressed();
                        }

                        @Override
                        public void afterCancel() {

                        }
                    });

                    break;
                case R.id.PlayBack_Return:
                    onBackPressed();
                    break;
            }
        }
    };


    /**
     * Posts the form field "serial" and expects a reply shaped like {"data": {"token": ...}}. The
     * HTTP status is not checked; only the JSON content decides success.
     */
    private void login(){
        OkHttpClient client = new OkHttpClient.Builder().build();
        FormBody formBody = new FormBody.Builder().add("serial","YOUR_STORE_SERIAL").build();
        Request request = new Request.Builder().url(mBaseUrl + "/login-store/with-serial").post(formBody).build();
        Log.e("SelectActivity", "response: ");
        // enqueue runs both callbacks on OkHttp's worker thread, so all view work below goes
        // through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("SelectActivity", "response: " + e.getLocalizedMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layout_progessbar.setVisibility(View.GONE);
                        dialog(getResources().getString(R.string.str_tips_failed));
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // string() reads the whole body and closes it, so the body cannot be read a second
                // time.
                String res = response.body().string();
                // the body carries the login token, so only the status is logged
                Log.e("SelectActivity", "response: " + response.code());
                try {
                    JSONObject jsonObj = new JSONObject(res);
                    String data=jsonObj.getString("data");
                    // "data" is read as a string and parsed again, so it may be a nested object or
                    // a string holding JSON text.
                    JSONObject jsonObj2 = new JSONObject(data);
                    String token=jsonObj2.getString("token");
                    // Runs on the callback thread, which continues the chain without returning to
                    // the UI thread.
                    uploadImage(token);
                } catch (JSONException e) {
                    // A reply without the token fails as an unreachable service does.
                    onFailure(call, new IOException(e));
                }

            }
        });
    }

    //上传图片
    private void uploadImage(String token) {
        // index is read now, after the login reply, so a swipe made while login is pending changes
        // which photo is uploaded.
        File file = new File(mPhotos.get(index));
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), file);
        // Sends the file as a multipart form part named "img1", using the file's own name.
        MultipartBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("img1", file.getName(), fileBody).build();
        Request request2 = new Request.Builder()
                .url(mBaseUrl + "/submit-test-task")
                .addHeader("Authorization", token)
                .post(multipartBody)
                .build();

        OkHttpClient client = new OkHttpClient();
        client.newCall(request2).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("SelectActivity", "response= " + e.getLocalizedMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layout_progessbar.setVisibility(View.GONE);
                        dialog(getResources().getString(R.string.str_tips_failed));
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response2) throws IOException {
                String res = response2.body().string();
                Log.e("SelectActivity", "response= " + res);

                // The contains check only screens the text. A reply where data.result_img cannot be
                // read fails as an unreachable service does.
                if (res.contains("result_img")){
                    try {
                        JSONObject jsonObj = new JSONObject(res);
                        String data=jsonObj.getString("data");
                        Log.e("SelectActivity", "response: " + data);
                        JSONObject jsonObj2 = new JSONObject(data);
                        String resultImg=jsonObj2.getString("result_img");
                        Log.e("SelectActivity", "response: " + resultImg);
                        // Called on this worker thread, which is why ImageDownloader can use the
                        // blocking execute().
                        ImageDownloader(resultImg);
                    } catch (JSONException e) {
                        onFailure(call, new IOException(e));
                    }
                }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layout_progessbar.setVisibility(View.GONE);
                        // A reply without "result_img" shows str_tips_failed2, which is kept
                        // distinct from the network-failure message.
                        dialog(getResources().getString(R.string.str_tips_failed2));
                    }
                });
                }

            }
        });
    }

    //下载查询好的图片
    private void ImageDownloader(String url) {
        try {
            OkHttpClient client = new OkHttpClient();

            Request request3 = new Request.Builder().url(url).build();
            // Blocking call; this is only valid because every caller is already off the main
            // thread.
            Response response3 = client.newCall(request3).execute();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
            long timeMillis = System.currentTimeMillis();
            // A 17-digit timestamp down to milliseconds, so two results saved in different
            // milliseconds get different names.
            String fileName1 = sdf.format(new Date(timeMillis));

            // The result goes to a per-user folder under PathConfig's root, named by the user name
            // from SPreferences. If that folder does not exist, FileOutputStream throws and the
            // catch below shows the failure dialog.
            String imagePath = String.format("%s%s%s", PathConfig.getRootPath() + "/OPCOMCare/" + SPreferences.getUserName(IamgeActivity.this) +
                    "/", fileName1, ".jpg");
            // The file is written only for a 2xx reply; any other reply is reported as a failure.
            // The whole body is buffered in memory before writing.
            final boolean saved = response3.isSuccessful();
            if (saved) {
                ResponseBody responseBody = response3.body();
                File outputFile = new File(imagePath);
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    fos.write(responseBody.bytes());
                }
            }
            response3.close();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout_progessbar.setVisibility(View.GONE);
                    dialog(getResources().getString(saved ? R.string.str_tips_success : R.string.str_tips_failed));
                }
            });
        } catch (IOException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout_progessbar.setVisibility(View.GONE);
                    dialog(getResources().getString(R.string.str_tips_failed));
                }
            });
        }
    }

    /**
     * 弹窗提示（成功\失败）
     */
    private void dialog(String message) {
        // Every caller reaches this through runOnUiThread, as building an AlertDialog needs the UI
        // thread.
        String title = getString(R.string.str_tips);
        AlertDialog.Builder builder = new AlertDialog.Builder(IamgeActivity.this);
        builder.setMessage(message);
        builder.setTitle(title);
        // The empty listener still closes the dialog, because AlertDialog buttons dismiss it by
        // default; both buttons therefore just close it.
        builder.setPositiveButton(R.string.str_playback_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(R.string.str_playback_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    public void showDeleteDialog(final String filePath, final FileDataManager.ActionListeners listeners) {
        // Acts as a toggle: a second call while the panel is showing hides it and returns without
        // binding new listeners.
        if (mDelDialog.getVisibility() == View.VISIBLE) {
            mDelDialog.setVisibility(View.GONE);
            return;
        }
        // Stored in a field, and the button listeners are rebound on each call, so Delete always
        // uses the latest path and callback.
        mFilePath = filePath;
        mDelDialog.bringToFront();
        mDelDialog.setVisibility(View.VISIBLE);
        // Tapping the panel outside its buttons closes it without deleting.
        mDelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDeleteDialog();
            }
        });
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty path skips the delete, but the confirm callback still runs.
                if (!TextUtils.isEmpty(mFilePath)) {
                    mFileDataManagerHandler.deleteSingleFile(mFilePath);
                }
                if (listeners != null) {
                    // Runs before the panel closes; here afterConfirm finishes the activity, so
                    // the close only tidies up the view.
                    listeners.afterConfirm();
                }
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

    public void closeDeleteDialog() {
        if (mDelDialog.getVisibility() == View.VISIBLE) {
            mDelDialog.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBackPressed() {
        // The default back handling already finishes the activity; the activity then opens
        // PlayActivity with a fresh intent instead of relying only on the back stack.
        super.onBackPressed();
        finish();
        Intent intent = new Intent(this, PlayActivity.class);
        startActivity(intent);
    }

    private void showImage(String url) {
        // Every photo change goes through here and replaces the whole image in the view.
        mContentRecipient.setImage(ImageSource.uri(url));
    }

    private View.OnTouchListener  onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.e("SelectActivity","ACTION_DOWN" );
                    mPosX = event.getX();
                    mPosY = event.getY();
                    // reset so a tap without movement is not taken for a swipe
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
                    // A move of more than 25 pixels counts as a swipe. For example, down at x=100
                    // and up at x=140 gives +40, so the finger moved right and the previous photo
                    // is shown.
                    if (mCurPosX - mPosX > 0	&& (Math.abs(mCurPosX - mPosX) > 25)) {
                        //向左滑动
                        Log.e("SelectActivity", "向左滑動");
                        // At the first photo a backward swipe does nothing; the forward branch
                        // below stops at the last photo the same way.
                        if (index != 0) {
                            index -= 1;
                            File file1 = new File(mPhotos.get(index));
                            //设置时间格式
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            //调用format将参数Date类型转换成String类型
                            String format = dateFormat.format(new Date(file1.lastModified()));
                            mImage_name.setText(file1.getName() + "   " + format);
                            showImage(mPhotos.get(index));
                        }
                    } else if (mCurPosX - mPosX < 0
                            && (Math.abs(mCurPosX - mPosX) > 25)) {
                        //向右滑動
                        Log.e("SelectActivity", "向右滑动");
                        // A finger moving left (for example from x=300 to x=200, giving -100)
                        // advances to the next photo.
                        if (index < mPhotos.size() - 1) {
                            index += 1;
                            File file1 = new File(mPhotos.get(index));
                            //设置时间格式
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            //调用format将参数Date类型转换成String类型
                            String format = dateFormat.format(new Date(file1.lastModified()));
                            mImage_name.setText(file1.getName() + "   " + format);
                            showImage(mPhotos.get(index));
                        }

                    }
                    break;

            }return true;
        }
    };

    /**
     * 以下方法解决7.0 build io报错问题
     * 创建文件的Uri
     */
    private Uri getUri(String file) {
        Uri fileUri;
        File file1 = new File(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority, package name plus ".FileProvider", must match a FileProvider declared
            // for this app, or getUriForFile throws.
            fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplication().getPackageName() + ".FileProvider",
                    file1);
        } else {
            fileUri = Uri.fromFile(file1);
        }
        return fileUri;
    }
    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path, and returns its
     * content URI. If no row exists but the file does, it inserts one; otherwise it returns null.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Only the first matching row is used, and the cursor is closed before the URI is
            // built.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                // Returns the URI of the inserted row, which the resolver itself may return as
                // null.
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }
}
