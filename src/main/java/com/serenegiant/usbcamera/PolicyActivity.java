package com.serenegiant.usbcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opcom.carev2.R;

/**
 * Shows the privacy policy (extra "index" 0, the default) or the user agreement (1). Return and
 * back go to the main screen, as the screens that open this one finish themselves first.
 */
public class PolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);

        TextView title = findViewById(R.id.policy_title);
        TextView content = findViewById(R.id.policy_content);
        // Any index other than 1, or none at all, shows the privacy policy.
        if (getIntent().getIntExtra("index", 0) == 1) {
            title.setText(R.string.policy_agreement_title);
            content.setText(R.string.policy_agreement_text);
        } else {
            title.setText(R.string.policy_privacy_title);
            content.setText(R.string.policy_privacy_text);
        }

        ImageView back = findViewById(R.id.policy_return);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return icon goes through the same path as the back key.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super already finishes the screen; a second finish does nothing more.
        finish();
        // The screen that opened this one has finished itself, so the main screen is started anew.
        startActivity(new Intent(this, MainActivity.class));
    }
}
