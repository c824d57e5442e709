/*
 * Handles thumbnail taps and bulk select actions for the grid by editing the flags of the Helper
 * objects in its list and asking the listener to refresh. In selection mode, marked by showCheck,
 * a tap toggles the entry's check; otherwise it asks the listener to open the video or image.
 * setItemDataSet must be called first, since every other method walks mDataSet directly.
 */
package com.norretro.ralvator.views;

import android.util.Log;
import android.view.View;

import com.opcom.carev2.R;

import java.util.ArrayList;

public class RecycleViewPresenter implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName().toString();

    /**
     * Not copied: the presenter mutates the same Helper objects it was given.
     */
    private ArrayList<RecycleViewAdapter.Helper> mDataSet;

    private RecycleViewAdapter.Adapter_PresenterListener adapterPresenter;

    public RecycleViewPresenter(RecycleViewAdapter.Adapter_PresenterListener adapter_presenterListener) {
        adapterPresenter = adapter_presenterListener;
    }

    public void setItemDataSet(ArrayList<RecycleViewAdapter.Helper> dataset) {
        mDataSet = dataset;
    }

    /**
     * Turns on selection mode with every entry checked, then redraws all rows.
     */
    public void showAllChecked() {
        for (RecycleViewAdapter.Helper mHelper : mDataSet) {
            mHelper.showCheck = true;
            mHelper.checkStatus = true;
            Log.e("aa", "aa");
        }
        adapterPresenter.refreshAdapter(mDataSet);
    }

    public void showAllUnCheck() {
        for (RecycleViewAdapter.Helper mHelper : mDataSet) {
            mHelper.showCheck = true;
            mHelper.checkStatus = false;
            Log.e("aa", "aa");
        }
        adapterPresenter.refreshAdapter(mDataSet);
    }

    /**
     * Leaves selection mode and also clears checkStatus, so getItemDataChecked returns an empty
     * list afterward.
     */
    public void hideCheckStatus() {
        for (RecycleViewAdapter.Helper mHelper : mDataSet) {
            mHelper.showCheck = false;
            mHelper.checkStatus = false;
        }
        adapterPresenter.refreshAdapter(mDataSet);
    }

    public ArrayList<RecycleViewAdapter.Helper> getItemDataSet() {
        return mDataSet;
    }

    /**
     * Returns a new list holding the same Helper objects in list order, or an empty list when none
     * are checked.
     */
    public ArrayList<RecycleViewAdapter.Helper> getItemDataChecked() {
        ArrayList<RecycleViewAdapter.Helper> mDataSetChecked = new ArrayList<>();
        for (RecycleViewAdapter.Helper mHelper : mDataSet) {
            if (mHelper.checkStatus) {
                mDataSetChecked.add(mHelper);
            }
        }
        return mDataSetChecked;
    }

    @Override
    public void onClick(View view) {
        if (null == view.getTag()) {
            return;
        }
        // The tag is the position the adapter set at bind time; the size check drops taps whose
        // position lies past the end of the current list.
        int position = (int) view.getTag();
        if (position >= mDataSet.size()) {
            return;
        }

        RecycleViewAdapter.Helper mHelper = mDataSet.get(position);


        // After the switch, the tapped row is refreshed in every case, even when content was
        // opened instead of a check being toggled.
        switch (view.getId()) {
            case R.id.PlayBack_Thumbnail:
                if (mHelper.showCheck) {
                    mHelper.checkStatus = !mHelper.checkStatus;
                } else {
                    showItemContent(mHelper, position);
                }

                break;
        }

        //update data

        adapterPresenter.refreshAdapter(mDataSet, position);

    }

    private void showItemContent(RecycleViewAdapter.Helper mHelper, int position) {
        // Types other than Video and Image, such as NONE, open nothing.
        switch (mHelper.Type) {
            case Video:
                adapterPresenter.showVideoContent(mHelper.Url, position);
                break;
            case Image:
                adapterPresenter.showImageContent(mHelper.Url, position);
                break;
        }
    }
}
