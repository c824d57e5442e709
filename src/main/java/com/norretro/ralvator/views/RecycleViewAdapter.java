/*
 * Binds a list of media-file entries to grid cells in a RecyclerView, where each cell shows the
 * file name, a Glide-loaded thumbnail, a check icon and, for videos, a play icon. Taps on a cell's
 * thumbnail frame go to the presenter, which finds the entry from the position stored as the
 * frame's tag, edits the Helper flags and calls back through Adapter_PresenterListener. The owner
 * then passes a list back through setItemDataSet. When that list holds the same Helper objects,
 * the flipped flags appear on the next bind.
 */
package com.norretro.ralvator.views;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.opcom.carev2.R;
import com.norretro.ralvator.util.FileDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecycleViewAdapter extends RecyclerView.Adapter<RecycleViewAdapter.ViewHolder> {

    private final String TAG = getClass().getSimpleName().toString();

    /**
     * Starts empty, so the grid shows nothing until setItemDataSet supplies a list; a null list
     * gives a count of zero.
     */
    private ArrayList<Helper> mDataSet;
    private Context mContext;
    private Glide mGlide;

    private RecycleViewPresenter mPresenter;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mPlay, mCheckStatus, mThumbImage;
        private FrameLayout mThumbnail;
        private TextView filename;
        public ViewHolder(View v) {
            super(v);
            mPlay = v.findViewById(R.id.PlayBack_Play);
            mCheckStatus = v.findViewById(R.id.PlayBack_CheckStatus);
            mThumbnail = v.findViewById(R.id.PlayBack_Thumbnail);
            mThumbImage=v.findViewById(R.id.PlayBack_ThumbnailImage);
            filename=v.findViewById(R.id.file_name);
        }
    }

    public RecycleViewAdapter(Context mContext, RecycleViewPresenter mPresenter, List<Helper> dataSet) {
        this.mContext = mContext;
        this.mPresenter = mPresenter;
        mDataSet = new ArrayList<>();
        mGlide = Glide.get(mContext);
        // Glide.get returns the app-wide Glide instance, so raising its memory category here
        // affects every Glide load in the process, not just this grid.
        mGlide.setMemoryCategory(MemoryCategory.HIGH);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.playback_grid_item, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        final ImageView checkImageView = viewHolder.mCheckStatus;
        final ImageView playImageView = viewHolder.mPlay;
        final FrameLayout frameLayout = viewHolder.mThumbnail;
        final ImageView thumbImageView = viewHolder.mThumbImage;
        TextView filename=viewHolder.filename;
        // The listener is set again on every bind because the NONE case below removes it; without
        // this, a recycled holder would stay unclickable after it once showed a NONE item.
        frameLayout.setOnClickListener(mPresenter);
        // The presenter reads this tag to find the entry; it holds the adapter position at bind
        // time.
        frameLayout.setTag(position);
        final Helper mHelper = mDataSet.get(position);
        // A null helper or empty path clears what the recycled holder showed before.
        if ((null == mHelper) || TextUtils.isEmpty(mHelper.Url)) {
            filename.setText("");
            Glide.clear(thumbImageView);
            checkImageView.setVisibility(View.INVISIBLE);
            playImageView.setImageResource(0);
        } else {
            // The shown name is the text after the last slash, e.g. /sdcard/DCIM/clip.mp4 shows
            // clip.mp4; a path with no slash is shown unchanged.
            String[] split = mHelper.getUrl().split("/");
            filename.setText(split[split.length - 1]);
            if (mHelper.checkStatus) {
                checkImageView.setImageResource(R.drawable.checked);
            } else {
                checkImageView.setImageResource(R.drawable.unchecked);
            }

            // Visibility depends only on showCheck, while the icon above comes from checkStatus,
            // so the icon is updated even while it is hidden.
            if (mHelper.showCheck) {
                checkImageView.setVisibility(View.VISIBLE);
            } else {
                checkImageView.setVisibility(View.INVISIBLE);
            }

            // thumbnail(0.1f) first shows a version at a tenth of full size while the full image
            // loads into the same view.
            Glide.with(mContext).load(Uri.fromFile(new File(mHelper.Url)))
                    .thumbnail(0.1f).into(thumbImageView);

            switch (mHelper.Type) {
                case Video:
                    playImageView.setImageResource(R.drawable.play);
                    break;
                case Image:
                    playImageView.setImageResource(0);
                    break;
                // NONE items lose the click listener and show no play icon.
                case NONE:
                    frameLayout.setOnClickListener(null);
                    playImageView.setImageResource(0);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return (null == mDataSet) ? 0 : mDataSet.size();
    }

    /**
     * Replaces the list and redraws every row, which suits bulk flag changes such as the
     * presenter's select-all.
     */
    public void setItemDataSet(ArrayList<Helper> aDataSet) {
        mDataSet = aDataSet;
        notifyDataSetChanged();
    }

    /**
     * Replaces the list but redraws only the given row, so any other row whose data changed keeps
     * its old look until it is rebound.
     */
    public void setItemDataSet(ArrayList<Helper> aDataSet, int position) {
        mDataSet = aDataSet;
        notifyItemChanged(position);
    }

    /**
     * One grid entry holding a file path, a file type and two flags; the fields are
     * package-private, so the presenter edits them in place.
     */
    public static class Helper {
        boolean checkStatus;

        public String getUrl() {
            return Url;
        }

        String Url;
        FileDataManager.FileType Type;
        boolean showCheck;

        public Helper(boolean checkStatus, FileDataManager.FileType type, String url, boolean showCheck) {
            this.checkStatus = checkStatus;
            Type = type;
            Url = url;
            this.showCheck = showCheck;
        }
    }

    /**
     * Callbacks the presenter makes: the refresh pair after flag changes, and the show pair when a
     * thumbnail is tapped while checks are hidden.
     */
    public interface Adapter_PresenterListener {
        public void refreshAdapter(ArrayList<Helper> aDataSet);

        public void refreshAdapter(ArrayList<Helper> aDataSet, int position);

        public void showVideoContent(String url, int position);

        public void showImageContent(String url, int position);
    }

}
