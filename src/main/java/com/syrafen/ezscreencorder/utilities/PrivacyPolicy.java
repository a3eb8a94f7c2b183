package com.syrafen.ezscreencorder.utilities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tealite.ezscreencorder.R;

/**
 * Shows the privacy policy text, opened from the file browser's menu.
 */
public class PrivacyPolicy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 16dp of padding around the text.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView policyText = new TextView(this);
        policyText.setPadding(padding, padding, padding, padding);
        policyText.setText(R.string.privacy_policy_text);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(policyText);
        setContentView(scrollView);
    }
}
