/*
 * Models one class (group) row of the cleaner list and its child file rows, with a tri-state group
 * checkbox. classPreCheckStatus records the last whole-group state, and dirtyExtraArray holds only
 * the children whose check differs from it. addExtraDirty recomputes the group state from that set
 * and notifies observers through ClassObservable. getExtraChecked answers each child's state from
 * the same data.
 */
package com.lorsalix.backuphelper.Cleaner.Entity;

import android.os.Message;
import android.util.SparseArray;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Widget.ClnStandardAdapter;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ClnClassInfo extends ClnStandardAdapter.ItemViewData<ClnFileInfo> {

    public static final int CLASS_CHECK_STATUS_CHANGED = 4097;
    // Group states, the same values ClnStandardAdapter shows on the class checkbox.
    public static final int CHECK_ALL = STATUS_CHECKED;
    public static final int UNCHECK = STATUS_UNCHECKED;
    public static final int CHECK_PART = STATUS_HALFTONE;

    private final String title;

    private final ClassObservable observable;
    private ArrayList<ClnFileInfo> datas;

    private SparseArray<ClnFileInfo> dirtyExtraArray = new SparseArray<ClnFileInfo>(10);//used when user changed some extras' status
    private int classPreCheckStatus;
    private final int classType;


    public ClnClassInfo(int classType, String title) {
        this.classType = classType;
        this.title = title;
        this.observable = new ClassObservable();
    }

    @Override
    public void addObserver(Observer o) {
        observable.addObserver(o);
    }

    @Override
    public void deleteObserver(Observer o) {
        observable.deleteObserver(o);
    }

    @Override
    public void updateExtras(ArrayList<ClnFileInfo> datas) {
        this.datas = datas;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getType() {
        return classType;
    }

    @Override
    public int getItemViewType(int position) {
        int beginPosition = getBeginPosition();
        // The group's own row sits at its begin position and reports type 2, and every child row
        // after it reports type 1.
        return beginPosition == position ? 2 : 1;
    }

    @Override
    public int getExtraCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public ClnFileInfo getExtra(int position) {
        return datas.get(getExtraPosition(position));
    }

    @Override
    public void setCheckStatus(int status) {
        super.setCheckStatus(status);
        if (UNCHECK == status || ClnClassInfo.CHECK_ALL == status) {
            //It will be used back when user changed its data status.
            clearExtraDirty();
            classPreCheckStatus = status;
        }
    }

    public void addExtraDirty(int position, boolean isChecked) {

        int currentCheckStatus = isChecked ? ClnClassInfo.CHECK_ALL : ClnClassInfo.UNCHECK;

        //modified in extra(child)
        int extraPos = getExtraPosition(position);
        // A child is dirty only while its state differs from the group baseline. Toggling it back
        // removes it, so the set holds only differing children.
        if (currentCheckStatus != classPreCheckStatus) {
            ClnFileInfo fi = datas.get(extraPos);
            fi.setCleanable(isChecked);
            dirtyExtraArray.put(extraPos, fi);
        } else {
            dirtyExtraArray.remove(extraPos);
        }

        int classCheckStatus;
        int size = dirtyExtraArray.size();
        if (size == 0) {

            classCheckStatus = classPreCheckStatus;

        } else if (this.getExtraCount() == size) {

            // Every child differs from the baseline, so the group flips. For example, with
            // baseline CHECK_ALL and 3 children all unchecked, size 3 equals the count and the
            // result is UNCHECK.
            classCheckStatus = CHECK_ALL == classPreCheckStatus ? UNCHECK : CHECK_ALL;

        } else {

            // Some but not all children differ, for example 1 of 3 unchecked from CHECK_ALL, which
            // gives the halftone state.
            classCheckStatus = CHECK_PART;

        }

        int oldCheckStatus = getCheckStatus();
        if (oldCheckStatus != classCheckStatus) {
            // For CHECK_ALL or UNCHECK this also clears the dirty set and makes the new state the
            // baseline. Observers hear only when the state really changed.
            setCheckStatus(classCheckStatus);
            observable.notifyClassDataStatusChanged(classCheckStatus, getPosition());
        }
    }

    public boolean getExtraChecked(int position) {
        int classCheckStatus = getCheckStatus();

        boolean isChecked;
        if (CHECK_ALL == classCheckStatus) {

            isChecked = true;

        } else if (UNCHECK == classCheckStatus) {

            isChecked = false;

        } else {

            int extraPos = getExtraPosition(position);
            ClnFileInfo fi = dirtyExtraArray.get(extraPos);
            if (fi != null) {
                isChecked = fi.isCleanable();
            } else {
                // Children that are not dirty in a partial group follow the baseline.
                isChecked = CHECK_ALL == classPreCheckStatus;
            }

        }
        return isChecked;
    }

    public void clearExtraDirty() {
        dirtyExtraArray.clear();
    }

    private int getExtraPosition(int position) {
        int begin = getBeginPosition();
        // Children start one row after the group row, so begin 5 and position 7 give child index
        // 1.
        return position - begin - 1;
    }

    private static class ClassObservable extends Observable {

        public void notifyClassDataStatusChanged(int status, int position) {
            // Observable ignores notifyObservers unless setChanged was called first.
            setChanged();
            Message msg = Message.obtain();
            msg.what = CLASS_CHECK_STATUS_CHANGED;
            msg.arg1 = status;
            msg.arg2 = position;
            notifyObservers(msg);
        }

    }
}
