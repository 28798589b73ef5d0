/*
 * Shows the result screen after a memory release: it sets the shared caption and fills the size
 * label with the already formatted text that the main accelerator screen passes in the
 * "freeMemSizeString" intent extra.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.RamAcceleratorAct;

import android.os.Bundle;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.R;

public class RamAccelerateFinishedAct extends ActivityEx
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_ramaccr_finished);

        TextView captionTV = (TextView)findViewById(R.id.customcaptiontext);
        captionTV.setText(R.string.item_ramaccr_act_main_title);


        TextView freeMemSizeTV = (TextView)findViewById(R.id.ramaccr_finish_size_value);
        // The key must match the one used by the main screen's showFreeResultAct, since the text
        // is shown as received without further formatting.
        String freeMemSizeString = getIntent().getStringExtra("freeMemSizeString");
        freeMemSizeTV.setText(freeMemSizeString);
    }
}
