/*
 * Shows the about screen as one padded TextView built in code: the app name, a blank line, then
 * the about text from resources.
 */
package com.bellelor.radiokenya;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nodemtech.radiocanada.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView about = new TextView(this);
        about.setPadding(48, 48, 48, 48);
        about.setText(getString(R.string.app_name) + "\n\n" + getString(R.string.about_text));
        setContentView(about);
    }
}
