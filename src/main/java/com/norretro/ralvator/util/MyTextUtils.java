/*
 * Installs single-purpose InputFilters on an EditText, so typed or pasted text is rejected when it
 * holds spaces, listed punctuation or non-alphanumeric characters, or when it would push the field
 * over a length cap. Each setter replaces the field's whole filter array, so only the last one
 * called on a field is in force. Every filter accepts a change by returning null, which keeps the
 * source as typed. It rejects a change by returning an empty string, which inserts nothing.
 */
package com.norretro.ralvator.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文本输入框工具类，提供输入框禁用控制
 */
public class MyTextUtils {
    private static final String TAG = "MyTextUtils";

    /**
     * Maximum number of characters the user-name field may hold after an edit.
     */
    private static final int RESTRICT_USERNAME_LEN = 32;
    /**
     * Maximum number of characters the patient field may hold after an edit.
     */
    private static final int RESTRICT_PATIENT_LEN = 12;

    /**
     * 禁止输入空格
     *
     * @param editText 输入框
     */
    public static void setEditTextInhibitInputSpace(EditText editText) {
        editText.setFilters(new InputFilter[]{
                new InputFilter() {

                    @Override
                    public CharSequence filter(CharSequence source, int start,
                                                int end, Spanned dest, int dstart, int dend) {
                        // The whole inserted chunk is checked, so pasting "ab c" inserts nothing
                        // rather than "abc".
                        if (source.toString().contains(" "))
                            return "";
                        return null;
                    }
                }
        });
    }

    /**
     * 禁止输入特殊字符
     *
     * @param editText 输入框
     */
    public static void setEditTextInhibitInputSpecialChar(EditText editText) {
        editText.setFilters(new InputFilter[]{
                new InputFilter() {

                    @Override
                    public CharSequence filter(CharSequence source, int start,
                                                int end, Spanned dest, int dstart, int dend) {
                        // A character class of ASCII and full-width punctuation. An ASCII hyphen
                        // or underscore is not in it and passes. The pattern is compiled again on
                        // every edit.
                        String specialChars = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？\"]";
                        Pattern pattern = Pattern.compile(specialChars);
                        Matcher matcher = pattern.matcher(source.toString());

                        // find() succeeds on the first listed character anywhere in the chunk, and
                        // then the entire chunk is dropped.
                        if (matcher.find())
                            return "";
                        else
                            return null;
                    }
                }
        });
    }

    /**
     * 限制可输入字符数，且只允许输入字母和数字
     *
     * @param editText 输入框
     */
    public static void setEditTextInhibitRestrictUser(EditText editText) {
        editText.setFilters(new InputFilter[]{
                new InputFilter() {

                    @Override
                    public CharSequence filter(CharSequence source, int start,
                                                int end, Spanned dest, int dstart, int dend) {
                        // the length the field would have with this input, pasted text included
                        if (dest.length() - (dend - dstart) + (end - start) > RESTRICT_USERNAME_LEN)
                            return "";

                        for (int i = start; i < end; i++) {
                            char cc = source.charAt(i);
                            // isLetterOrDigit counts any Unicode letter or digit, so a Chinese
                            // character passes as well as a-z and 0-9. A single rejected character
                            // drops the whole chunk.
                            if (!Character.isLetterOrDigit(cc)) {
                                return "";
                            }
                        }
                        return null;
                    }
                }
        });
    }

    /**
     * Same checks as the user-name filter but with a cap of 12: with 12 characters already present
     * and none selected, any further character is refused.
     */
    public static void setEditTextInhibitRestrictPatient(EditText editText) {
        editText.setFilters(new InputFilter[]{
                new InputFilter() {

                    @Override
                    public CharSequence filter(CharSequence source, int start,
                                                int end, Spanned dest, int dstart, int dend) {
                        if (dest.length() - (dend - dstart) + (end - start) > RESTRICT_PATIENT_LEN)
                            return "";

                        for (int i = start; i < end; i++) {
                            char cc = source.charAt(i);
                            if (!Character.isLetterOrDigit(cc)) {
                                return "";
                            }
                        }
                        return null;
                    }
                }
        });
    }

}
