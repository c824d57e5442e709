/*
 * Manages the saved list of user names and the current user on top of SPreferences, and shows the
 * add-user and delete-user dialogs. The dialogs change no stored data themselves. They only report
 * the button pressed, and any entered text, through ActionListeners, so the listener must do any
 * further work.
 */
package com.norretro.ralvator.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.opcom.carev2.R;
import com.norretro.ralvator.views.PublicDialog;

import java.util.ArrayList;

public class UserAccountManager {
    public static final String DEFAULT_OPCOM_CARE_USER = "User";
    private static final String TAG = "UserAccountManager";

    public UserAccountManager() {
    }

    /**
     * Returns true and changes nothing when the name is empty or already listed. Otherwise it
     * writes the list back and returns false, appending the name only when isAdd is true.
     */
    public static boolean IsAddUserExist(Context mContext, String name, boolean isAdd) {
        if (TextUtils.isEmpty(name)) {
            return true;
        }
        ArrayList<String> userNames = getAllUser(mContext);
        // indexOf matches with equals, so the comparison is exact and case-sensitive.
        if (userNames.indexOf(name) >= 0) {
            return true;
        }
        if (isAdd) {
            userNames.add(name);
        }
        SPreferences.setUserNameSet(mContext, userNames);
        return false;
    }

    /**
     * Returns true when the name is not listed, and nothing is written. Returns false after the
     * name is removed and the list is saved.
     */
    public static boolean delExistUser(Context mContext, String name) {

        ArrayList<String> userNames = getAllUser(mContext);
        if (userNames.indexOf(name) < 0) {
            return true;
        }
        userNames.remove(name);
        SPreferences.setUserNameSet(mContext, userNames);
        return false;
    }

    public static void deleteAllUsers(Context mContext) {
        SPreferences.setUserNameSet(mContext, new ArrayList<String>());
    }

    public static ArrayList<String> getAllUser(Context mContext) {

        return SPreferences.getUserNameSet(mContext);
    }

    public static String getCurrentUser(Context mContext) {

        // SPreferences already returns "User" for a missing key, so this branch runs only for an
        // empty stored value, which is replaced before the name is read again.
        String userName = SPreferences.getUserName(mContext);
        if (TextUtils.isEmpty(userName) || TextUtils.equals(userName, "")) {
            SPreferences.setUserName(mContext, DEFAULT_OPCOM_CARE_USER);
        }

        return SPreferences.getUserName(mContext);
    }

    public static void setCurrentUser(Context mContext, String name) {

        // An empty or null name is stored as the default user instead.
        if (TextUtils.isEmpty(name) || TextUtils.equals(name, ""))
            SPreferences.setUserName(mContext, DEFAULT_OPCOM_CARE_USER);
        else
            SPreferences.setUserName(mContext, name);
    }

    public static void showAddUserDialog(Context mContext, ActionListeners mListener) {
        final EditText etName = new EditText(mContext);
        MyTextUtils.setEditTextInhibitRestrictUser(etName);
        PublicDialog.showCustomViewDialog(mContext, etName, mContext.getResources().getString(R.string.new_user),
                mContext.getResources().getString(R.string.cancel),
                mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {

                            mListener.afterCancel();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed text goes to afterConfirm(String) as it is, and any check
                        // against existing names is left to the listener.
                        String name = etName.getText().toString().trim();


                        if (mListener != null) {

                            mListener.afterConfirm(name);
                        }
                    }
                });
    }

    public static void showDeleteUserDialog(Context mContext, ActionListeners mListener) {
        PublicDialog.showDeleteDialog(mContext, mContext.getResources().getString(R.string.delete_user),
                mContext.getResources().getString(R.string.delete_user_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.afterConfirm();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.afterCancel();
                        }
                    }
                });
    }

    /**
     * The add dialog uses afterConfirm(String) and afterCancel, and the delete dialog uses
     * afterConfirm() and afterCancel, so implementers must supply all three.
     */
    public interface ActionListeners {
        void afterConfirm();

        void afterConfirm(String text);

        void afterCancel();
    }
}
