/*
 * Animates a circle progress bar for testing. The bar's maximum is set to 1000, and while the
 * activity is resumed a countdown timer ticking every 100 ms steps its progress by one, wrapping
 * back to 0.
 */
package com.lorsalix.backuphelper.Act.TestAct;

import android.os.Bundle;
import android.os.CountDownTimer;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.ProgressBar.UIWCircleProgressBar;

public class T2ProgressBarStaticCircleAct extends ActivityEx
{
    /**
     * Total length is 60*60*24*30*12*1000 = 31,104,000,000 ms, so the countdown lasts 360 days
     * unless cancelled.
     */
    private CountDownTimer      m_timer = new CountDownTimer(60L * 60 * 24 * 30 * 12 * 1000, 100)
    {
        @Override
        public void onTick(long millisUntilFinished)
        {
            UIWCircleProgressBar pbar = (UIWCircleProgressBar)findViewById(R.id.progressbar);

            // From 0, 1000 ticks of 100 ms, about 100 seconds, bring the bar to 1000; the next
            // tick resets it to 0.
            if(pbar.getProgress() >= 1000)
                pbar.setProgress(0);
            else
                pbar.setProgress(pbar.getProgress() + 1);

            pbar.invalidate();
        }

        @Override
        public void onFinish()
        {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_t2_progressbar_staticcircle);

        UIWCircleProgressBar pbar = (UIWCircleProgressBar)findViewById(R.id.progressbar);
        pbar.setMax(1000);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        m_timer.start();
    }

    @Override
    protected void onPause()
    {
        // Cancelled on pause. onResume calls start again, which restarts the full countdown but
        // does not reset the bar's progress.
        m_timer.cancel();
        super.onPause();
    }
}
