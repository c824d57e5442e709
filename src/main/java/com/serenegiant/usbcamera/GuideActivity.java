/*
 * Displays a paged quick guide: a background task reads title lines from a bundled asset list,
 * then one page is shown at a time, pairing the Nth line's title with the Nth built-in drawable.
 * The loaded list, the current index and two flags saying whether previous and next may move are
 * shared by the task's completion handler and the click handler. Those two handlers keep the arrow
 * images in step with the flags. Loading starts in onCreate and is cancelled in onDestroy, and
 * leaving always launches MenuActivity.
 */
package com.serenegiant.usbcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opcom.carev2.R;
import com.norretro.ralvator.util.VoiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity implements View.OnClickListener {

    private ImageView mPrevPage;
    private ImageView mNextPage;
    private ImageView mReturn;
    private TextView mTitle;
    private TextView mPageIndex;
    private ImageView mContent;
    /**
     * Page N shows mImages[N-1], so list.txt must not have more lines than this array has images
     * (8), or paging past the end throws.
     */
    private int[] mImages = {R.drawable.a1,R.drawable.a2,R.drawable.a3,R.drawable.a4,R.drawable.a5,R.drawable.a6,R.drawable.a7,R.drawable.a8};

    public static String path = Environment.getExternalStorageDirectory()
            .getAbsolutePath();

    public final static String mQuideGuidePath = path + "/ExampleScope/QuideGuide";

    /**
     * Both flags start false, so neither arrow moves until onPostExecute has set them from the
     * loaded count.
     */
    private boolean mCanBePrev;
    private boolean mCanBeNext;

    /**
     * Filled on the background thread and read on the main thread only after loading completes.
     * The click handler cannot read it earlier because both flags are still false. The current
     * index into this list is zero-based, and the page number shown is that index plus one.
     */
    private List<QuideGuideInfo> mQuideGuideInfoList = new ArrayList<>();
    //当前图片的索引
    private int mQuideGuideImgIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_guide);

        mPrevPage = findViewById(R.id.Guide_PrevPage);
        mNextPage = findViewById(R.id.Guide_NextPage);
        mReturn = findViewById(R.id.Guide_Return);
        mTitle = findViewById(R.id.Guide_Title);
        mPageIndex = findViewById(R.id.Guide_PageIndex);
        mContent = findViewById(R.id.Guide_Content);

        mPrevPage.setOnClickListener(this);
        mNextPage.setOnClickListener(this);
        mReturn.setOnClickListener(this);

        // An AsyncTask instance can run only once, so this field-held task is started here and
        // nowhere else.
        mGetQuildGuideFilesTask.execute(mQuideGuidePath);
    }

    /**
     * 重写返回键结束Activity
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        startActivity(new Intent(GuideActivity.this, MenuActivity.class));
    }

    /**
     * index is 1-based. The first constructor argument (text before "=") is stored as info and the
     * second as name, so getInfo() here returns the part before "=", which becomes the title. The
     * total shows the image count, not the line count.
     */
    private void showImageInfo(QuideGuideInfo quideGuideInfo,int index){
        String title = quideGuideInfo.getInfo();
        mTitle.setText(title);
        // Example: index 3 shows "3/8" and loads mImages[2], which is a3.
        mPageIndex.setText(index + "/" + String.valueOf(mImages.length));
        mContent.setImageResource(mImages[index-1]);
    }

    private AsyncTask<String, Integer, Long> mGetQuildGuideFilesTask = new AsyncTask<String, Integer, Long>() {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(String... params) {
            // Cancellation is checked only once, before reading starts. A cancel issued mid-read
            // does not stop the loop; cancel(true) only interrupts the thread.
            if (isCancelled()) {
                return 0L;
            }

            try {
                // Each line must be "title=name". A line with no "=" makes data[1] throw
                // ArrayIndexOutOfBoundsException, which the IOException handlers do not catch.
                InputStream inputStream = getAssets().open("Quick Guide/list.txt");
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] data = line.split("=");
                    QuideGuideInfo quideGuideInfo = new QuideGuideInfo(data[0], data[1]);
                    mQuideGuideInfoList.add(quideGuideInfo);
                }
                reader.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Lines parsed before an IOException stay in the list, so the count can cover only
            // part of the file.
            return Long.valueOf(mQuideGuideInfoList.size());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Long aLong) {
            // The raw count shows first. When one or more entries loaded, showImageInfo replaces
            // it with "1/8", so the count stays visible only as "0".
            mPageIndex.setText(aLong + "");
            mPrevPage.setImageDrawable(getResources().getDrawable(R.drawable.btn_prev_disable));
            mCanBePrev = false;

            // Example: three lines give aLong 3, so page 1 is shown with next allowed, while
            // exactly one line leaves next disallowed. In the many-lines case the next arrow image
            // is left as the layout set it.
            if (aLong == 0) {
                mNextPage.setImageDrawable(getResources().getDrawable(R.drawable.btn_next_disable));
                mCanBeNext = false;
            } else if (aLong > 1) {
                mCanBeNext = true;
                showImageInfo(mQuideGuideInfoList.get(0), 1);
            } else if (aLong == 1) {
                mCanBeNext = false;
                showImageInfo(mQuideGuideInfoList.get(0), 1);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the views are not
        // touched after the activity is destroyed.
        if (!mGetQuildGuideFilesTask.isCancelled()) {
            mGetQuildGuideFilesTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Guide_PrevPage:
                VoiceManager.clickVoice(this, new VoiceManager.ActionListeners() {
                    @Override
                    public void afterComplete() {

                    }
                });
                // The guard stops the index from going below 0. After stepping back, next is
                // re-enabled because the page just left lies ahead. Reaching index 0 turns
                // previous back off, overriding the enabled image set just above.
                if (mCanBePrev == true && mQuideGuideImgIndex != 0) {
                    mQuideGuideImgIndex--;
                    showImageInfo(mQuideGuideInfoList.get(mQuideGuideImgIndex), mQuideGuideImgIndex + 1);
                    mPrevPage.setImageDrawable(getResources().getDrawable(R.drawable.btn_prev));

                    if (mCanBeNext == false) {
                        mCanBeNext = true;
                        mNextPage.setImageDrawable(getResources().getDrawable(R.drawable.btn_next));
                    }

                    if (mQuideGuideImgIndex == 0) {
                        mPrevPage.setImageDrawable(getResources().getDrawable(R.drawable.btn_prev_disable));
                        mCanBePrev = false;
                    }
                }
                break;
            case R.id.Guide_NextPage:
                VoiceManager.clickVoice(this, new VoiceManager.ActionListeners() {
                    @Override
                    public void afterComplete() {

                    }
                });
                // Example with three entries: index 0→1 turns previous on, and 1→2 reaches size-1
                // and turns next off, so a further tap does nothing. The next image is set to
                // enabled first, then overridden on the last page.
                if (mCanBeNext == true && mQuideGuideImgIndex != mQuideGuideInfoList.size() - 1) {
                    mQuideGuideImgIndex++;
                    showImageInfo(mQuideGuideInfoList.get(mQuideGuideImgIndex), mQuideGuideImgIndex + 1);

                    mNextPage.setImageDrawable(getResources().getDrawable(R.drawable.btn_next));
                    if (mCanBePrev == false) {
                        mCanBePrev = true;
                        mPrevPage.setImageDrawable(getResources().getDrawable(R.drawable.btn_prev));
                    }

                    if (mQuideGuideImgIndex == mQuideGuideInfoList.size() - 1) {
                        mNextPage.setImageDrawable(getResources().getDrawable(R.drawable.btn_next_disable));
                        mCanBeNext = false;
                    }
                }
                break;
            case R.id.Guide_Return:
                VoiceManager.clickVoice(this, new VoiceManager.ActionListeners() {
                    @Override
                    public void afterComplete() {

                    }
                });
                onBackPressed();
                break;
        }
    }

    /**
     * Holds one parsed list line; getInfo supplies the page title.
     */
    private class QuideGuideInfo {
        private String info, name;
        private File file;

        public QuideGuideInfo(String info, File file) {
            this.info = info;
            this.file = file;
        }

        public QuideGuideInfo(String info, String name) {
            this.info = info;
            this.name = name;
        }

        public File getFile() {
            return file;
        }

        public String getInfo() {
            return info;
        }

        public String getName() {
            return name;
        }
    }
}
