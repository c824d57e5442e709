/*
 * Binds a list of arbitrary objects to rows showing each item's toString() text. Every row shares
 * one click listener and carries its position as a tag, so that listener can tell which row was
 * tapped. On each bind, the current user is looked up through UserAccountManager, and the row
 * whose text equals that name gets a distinct background. setFocusUser and setItemDataSet update
 * state and then rebind every row, while setListeners changes the listener without rebinding.
 */
package com.norretro.ralvator.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opcom.carev2.R;
import com.norretro.ralvator.util.UserAccountManager;

import java.util.ArrayList;

public class CareUsersAdapter extends RecyclerView.Adapter<CareUsersAdapter.ViewHolder> {
    /**
     * Raw list, so items can be of any type; only their toString() output is shown and compared.
     */
    private ArrayList mDataSet;
    private View.OnClickListener mOnClickListener;
    private final String TAG = getClass().getSimpleName().toString();
    private Context mContext;
    /**
     * Only its sign is checked: a negative value turns off the current-user highlight for every
     * row.
     */
    private int mUserNowIdx = 0;
    private String mUserNowName = null;


    public CareUsersAdapter(ArrayList dataSet ){
        mDataSet = dataSet;
    }

    public CareUsersAdapter(ArrayList dataSet, Context context ){
        mDataSet = dataSet;
        mContext = context;
    }

    public CareUsersAdapter(ArrayList dataSet, View.OnClickListener onClickListener){
        mDataSet = dataSet;
        mOnClickListener = onClickListener;
    }

    public interface ActionListener{
        public void onDoActionListener();
    }

    // ViewHolder: provides a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mUsersName;

        public ViewHolder(View view) {
            super(view);
            mUsersName = view.findViewById(R.id.UsersName);

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.users_row_item, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        TextView usersName = viewHolder.mUsersName;

        // Set on every bind because recycled holders may have been bound before the listener
        // changed.
        viewHolder.mUsersName.setOnClickListener(mOnClickListener);

        // The position is stored as an Integer tag so the shared listener can find the tapped
        // item.
        usersName.setTag(position);
        usersName.setText(mDataSet.get(position).toString());


        // The first and third constructors never set mContext, so this lookup receives null when
        // either of them was used.
        String currentUser = UserAccountManager.getCurrentUser(mContext);
        mUserNowName = currentUser;

        //設定目前關注人的顯示
        if (mUserNowIdx >= 0 && TextUtils.equals(currentUser, usersName.getText().toString())) {
            usersName.setBackgroundResource(R.color.transparent12);
        } else {
            usersName.setBackgroundResource(R.color.opcom_care_normal_color);
        }

    }


    /**
     * Return the size of your dataset (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {

        // A null list gives zero rows rather than a NullPointerException.
        if (mDataSet == null) return 0;
        return mDataSet.size();
    }

    public void setFocusUser(int idx){

        // The index itself is never used to pick a row; it only gates highlighting in
        // onBindViewHolder.
        mUserNowIdx = idx;

        this.notifyDataSetChanged();

    }

    public void setItemDataSet(ArrayList itemDataSet){
        // Keeps a reference to the caller's list rather than a copy, so later changes to that list
        // show up on the next rebind.
        mDataSet = itemDataSet;
        this.notifyDataSetChanged();
    }


    public void setListeners(View.OnClickListener onClickListener){
        // Does not call notifyDataSetChanged, so rows already on screen keep the old listener
        // until they are bound again.
        mOnClickListener = onClickListener;
    }

}
