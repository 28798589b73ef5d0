package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.view.ViewGroup;
import android.widget.CheckBox;

import com.lorsalix.backuphelper.host.Screens;

/** The steps the backup tests share, as a user takes them on the backup screens. */
final class BackupSteps {

    private BackupSteps() {
    }

    /** From the backup and restore screen: "Back up" to this phone, on to its content screen once that shows. */
    static void openLocalContent(Screens s, String shown) throws Exception {
        s.click("Back up");
        s.click("btn_local");
        pickPhone(s, shown);
    }

    /** On the machine list: picks this phone and waits for its content screen to show that. */
    static void pickPhone(Screens s, String shown) throws Exception {
        s.waitFor(SelectMachineAct.class, 5000);
        s.waitText("robolectric", 10000);
        s.click("robolectric");
        s.waitFor(ContentFilterAct.class, 5000);
        s.waitText(shown, 10000);
    }

    /** On the content screen: ticks only those items, backs them up and waits for the result page. */
    static void backUp(Screens s, String... items) throws Exception {
        s.click("btn_select");
        s.click("checkbox_all");
        // The box shows whether all is selected, which a selection coming back from a list screen
        // can change; a click that checked it selected everything, so a second one clears it.
        if (((CheckBox) s.find("checkbox_all")).isChecked()) {
            s.click("checkbox_all");
        }
        for (String item : items) {
            s.click(item);
        }
        s.click("btn_ok");
        s.click("button");
        s.waitFor(OperationResultAct.class, 30000);
    }

    /**
     * From the result page: back to the backup and restore screen, then that button ("Restore" or
     * "My backups") on the local backups, where the list shows backups (e.g. "1 backups"), and the
     * newest snapshot's content screen once it shows that.
     */
    static void openLocalSnapshot(Screens s, String button, String backups, String shown) throws Exception {
        s.back();
        s.waitFor(BackupRestoreAct.class, 3000);
        s.pass(300);
        s.click(button);
        s.click("btn_local");
        s.waitFor(SelectMachineAct.class, 3000);
        s.waitText(backups, 5000);
        s.click("robolectric");
        s.waitFor(SelectSnapshotAct.class, 3000);
        s.waitText("files", 5000);
        ((ViewGroup) s.find("gridview")).getChildAt(0).performClick();
        s.waitFor(ContentFilterAct.class, 3000);
        s.waitText(shown, 8000);
    }
}
