package com.lemon.faceu.command;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lemon.faceuoversea.R;

/**
 * Shows the text a command gives it (under the "text" extra): the version, the error log.
 */
public class SimpleTextActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_simple_text);
        TextView textView = (TextView) findViewById(R.id.tv_simple_text);
        // A missing extra gives null, and the view then shows no text.
        textView.setText(getIntent().getStringExtra("text"));
    }
}
