// Stand-in for MuPDF's viewer activity: renders no PDF; shows the title extra and the opened
// file's name and size. Written from the app's callers.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;

import java.io.File;

public class MuPDFActivity extends Activity {

    /**
     * True in a new process; the launcher sets it to false just before a fresh open, so a viewer
     * restored with the process finishes at once.
     */
    public static boolean RECREATED_WITH_PROCESS = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RECREATED_WITH_PROCESS) {
            finish();
            return;
        }

        String title = getIntent().getStringExtra("title");
        setTitle(title);
        Uri uri = getIntent().getData();
        File file = new File(uri.getPath());
        TextView text = new TextView(this);
        text.setText(title + "\n" + file.getName() + " (" + Formatter.formatFileSize(this, file.length()) + ")");
        setContentView(text);
    }
}
