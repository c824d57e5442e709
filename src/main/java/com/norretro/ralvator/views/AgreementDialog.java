/*
 * Shows a modal agreement whose title and body come from the caller, with two buttons as the only
 * way out. Both buttons share onClick, which closes the dialog first and then passes the tapped
 * view to the listener. That listener is given to the constructor or replaced later by
 * setOnClickListener.
 */
package com.norretro.ralvator.views;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.opcom.carev2.R;

/**
 * The first-run agreement: a title, a text whose links can be tapped, and two buttons. Either
 * button closes the dialog, then the listener gets the button (tv_dialog_ok / tv_dialog_no).
 */
public class AgreementDialog extends Dialog implements View.OnClickListener {
    private final TextView mOk;
    private final TextView mNo;
    private View.OnClickListener mListener;

    public AgreementDialog(Context context, CharSequence content, View.OnClickListener listener, String title) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_agreement);
        // The back key and outside taps do not close it; only the two buttons do.
        setCancelable(false);
        mListener = listener;
        ((TextView) findViewById(R.id.title)).setText(title);
        TextView text = findViewById(R.id.content);
        text.setText(content);
        // Without this movement method, the clickable spans in the content would not react to
        // taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        mOk = findViewById(R.id.tv_dialog_ok);
        mNo = findViewById(R.id.tv_dialog_no);
        mOk.setOnClickListener(this);
        mNo.setOnClickListener(this);
    }

    public AgreementDialog setBtName(String ok, String no) {
        mOk.setText(ok);
        mNo.setText(no);
        return this;
    }

    public AgreementDialog setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (mListener != null) {
            mListener.onClick(v);
        }
    }
}
