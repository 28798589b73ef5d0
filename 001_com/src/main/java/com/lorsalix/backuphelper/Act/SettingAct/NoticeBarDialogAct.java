/*
 * Shows the "content" text from its intent with one button that closes the screen, refreshing the
 * text when a new intent arrives for the running instance.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorsalix.backuphelper.R;

public class NoticeBarDialogAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_noticebar_dialog);

        TextView tv=(TextView)findViewById(R.id.text);
        String content=getIntent().getStringExtra("content");
        tv.setText(content);

        Button btn=(Button)findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TextView tv=(TextView)findViewById(R.id.text);
        String content=intent.getStringExtra("content");
        tv.setText(content);
    }
}
