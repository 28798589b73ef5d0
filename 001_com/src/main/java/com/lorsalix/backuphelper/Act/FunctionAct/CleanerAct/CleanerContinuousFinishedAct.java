/*
 * Shows the finish screen of a continuous clean-up and sends the user on to BackupRestoreAct when
 * its deep button is pressed. If the user is signed in but the user key has not been checked yet,
 * the click shows a working dialog and runs UserKeyCheck.check on a ThreadEx worker. The worker
 * does not touch the UI itself: it queues an ActCmn.Notify on m_h through sendNotify. That Notify
 * hides the dialog and either starts BackupRestoreAct or pops a system notice. In every other case
 * BackupRestoreAct is started at once.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.CleanerAct;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct.BackupRestoreAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.UserKeyCheck;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

public class CleanerContinuousFinishedAct extends ActivityEx
{
    /**
     * Receives the Notify objects queued by sendNotify; the worker thread reaches the UI steps
     * only through this handler.
     */
    private ActCmn.CmnHandler               m_h = new ActCmn.CmnHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_cleanup_continuous_finish);
        findViewById(R.id.cleanup_finished_deep_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {   AppMain am = (AppMain)(CleanerContinuousFinishedAct.this.getApplication());
                LogicControlCenter lcc = am.getLCC();
                UserSharedPrefs usp = lcc.getUserSharedPerfs();

                // The key check runs only for a signed-in user whose key is still unchecked. A
                // signed-out user, or one already checked, goes straight to the else branch.
                if(usp.getSignin() && !usp.hasUserKeyChecked())
                {   CleanerContinuousFinishedAct.this.showWorkingDlg(CleanerContinuousFinishedAct.this.getResources().getString(R.string.workingdlg_main_bakres_checking));
                    ThreadEx thd = new ThreadEx("CheckUserKey")
                    {   @Override
                        public void run()
                        {   UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();

                            // Blocks this worker thread. The outcome is not returned but read back
                            // from usp through hasUserKeyChecked right after.
                            UserKeyCheck.check();

                            // Success and failure each define their own Notify. Both first hide
                            // the working dialog shown before the thread started, so it closes on
                            // either path.
                            if(usp.hasUserKeyChecked())
                            {   class NotifyImpl extends ActCmn.Notify
                                {   @Override
                                    public void onNotify()
                                    {   CleanerContinuousFinishedAct.this.hideWorkingDlg();
                                        Intent itt = new Intent(CleanerContinuousFinishedAct.this, BackupRestoreAct.class);
                                        CleanerContinuousFinishedAct.this.startActivityForResult(itt, 0);
                                    }
                                }
                                CleanerContinuousFinishedAct.this.sendNotify(new NotifyImpl());
                            }
                            else
                            {   class NotifyImpl extends ActCmn.Notify
                                {   @Override
                                    public void onNotify()
                                    {   CleanerContinuousFinishedAct.this.hideWorkingDlg();
                                        // On failure the user sees the exception notice and stays
                                        // on this screen instead of moving on.
                                        UIDriver uidv = AppMain.GetApplication().getLCC().GetUIDv();
                                        uidv.popSysNotify(
                                                CleanerContinuousFinishedAct.this,
                                                CleanerContinuousFinishedAct.this.getResources().getString(R.string.sysnotify_main_bakres_exception)
                                        );
                                    }
                                }
                                CleanerContinuousFinishedAct.this.sendNotify(new NotifyImpl());
                            }
                        }
                    };
                    // The click handler returns at once; further steps happen only when a Notify
                    // arrives at m_h.
                    thd.start();
                }
                else
                {   Intent itt = new Intent(CleanerContinuousFinishedAct.this, BackupRestoreAct.class);
                    CleanerContinuousFinishedAct.this.startActivityForResult(itt, 0);
                }
            }
        });
    }

    /**
     * Message.obtain takes a pooled Message, and msg.obj carries the Notify for m_h to act on.
     */
    private void sendNotify(ActCmn.Notify n){
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }
}
