/*
 * Test screen that installs and uninstalls a fixed set of APK files under the external storage
 * test folder and shows progress. onCreate builds the APK paths and reads each file's package name
 * in matching order. The install button feeds the paths, and the uninstall button the package
 * names, to PackageManagerEx on a background thread. Each observer callback posts the running
 * count and package name to mHanler, which updates the text and bar on the thread that created the
 * handler.
 */
package com.lorsalix.backuphelper.Act.TestAct;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.backuphelper.Base.AppUtils.PackageManagerEx;
import com.lorsalix.backuphelper.R;

import java.util.ArrayList;

public class AppManagerAct extends Activity {
    /**
     * Running count of finished packages. It is reset to 1 on each button press and written by the
     * worker thread's callbacks.
     */
    private int index = 1;

    private ProgressBar progressbar = null;
    private TextView progressText = null;
    /**
     * Created with the activity, so it runs handleMessage on the main thread, where touching the
     * views is allowed.
     */
    private Handler mHanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int index = msg.getData().getInt("index");
            String packageName = msg.getData().getString("packageName");
            progressText.setText(index + "/" + apkPathList.size() + "  " + packageName);
            // Percentage done: with 6 paths and index 3, 3/6 = 0.5, and times 100 gives 50. The
            // float cast keeps the division from truncating to 0.
            progressbar.setProgress((int) (((float) index / apkPathList.size()) * 100));
        }
    };

    private String names[] = new String[]{"com.sohu.newsclient_101_2.apk", "com.cx.huanji_17_2.apk", "com.netease.mail_74.apk"
            , "com.tencent.news_488_2.apk", "com.tencent.portfolio_111_2.apk", "com.tencent.transfer_390_2.apk"};
    private ArrayList<String> appNameList = new ArrayList<String>();
    private ArrayList<String> apkPathList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager);
        for (String apkPathName : names) {
            // Each file name becomes a full path such as <external
            // storage>/test/com.cx.huanji_17_2.apk.
            apkPathList.add(Environment.getExternalStorageDirectory() + "/test/" + apkPathName);
        }

        for (int i = 0; i < apkPathList.size(); i++) {
            // Package names are read from the APK files themselves. This makes appNameList line up
            // index by index with apkPathList, so uninstall can target what install added.
            String packageName = PackageManagerEx.getInstance().getPackageNameByApk(apkPathList.get(i));
            appNameList.add(packageName);
        }

        TextView view1 = (TextView) findViewById(R.id.test);

        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        progressText = (TextView) findViewById(R.id.progressText);

        Button install = (Button) findViewById(R.id.install);
        Button uninstall = (Button) findViewById(R.id.uninstall);

        install.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                index = 1;

                // Installs run on a new thread so the button handler returns at once, and results
                // reach the UI only through mHanler.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        PackageManagerEx pm = PackageManagerEx.getInstance();

                        pm.installMassPackage(apkPathList, new PackageManagerEx.PackageObserver() {
                            @Override
                            public void onPackageAdded(String packageName) {
                                Message msg = new Message();
                                Bundle b = new Bundle();
                                // The count is sent before it is incremented, so the first package
                                // reports 1.
                                b.putInt("index", index);
                                b.putString("packageName", packageName);
                                msg.setData(b);
                                mHanler.sendMessage(msg);
                                index++;
                            }

                            @Override
                            public void onPackageRemoved(String packageName) {

                            }
                        });
                    }
                }.start();
            }
        });

        uninstall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                index = 1;

                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        PackageManagerEx pm = PackageManagerEx.getInstance();

                        // Uninstall passes package names rather than paths, and only
                        // onPackageRemoved reports progress here.
                        pm.uninstallMassPackage(appNameList, new PackageManagerEx.PackageObserver() {
                            @Override
                            public void onPackageAdded(String packageName) {
                            }

                            @Override
                            public void onPackageRemoved(String packageName) {
                                Message msg = new Message();
                                Bundle b = new Bundle();
                                b.putInt("index", index);
                                b.putString("packageName", packageName);
                                msg.setData(b);
                                mHanler.sendMessage(msg);
                                index++;
                            }

                        });
                    }
                }.start();
            }
        });
    }
}
