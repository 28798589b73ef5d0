/*
 * Base for a tree of processing steps run over a task. execute wraps the subclass's onExecute
 * between optional Processor callbacks. When the step reports no result, it hands the task to a
 * Dispatcher for further work. Children are only stored here, and walking them is left to the
 * dispatcher or subclasses. Each job keeps the executor it was built with, which JobTask reads to
 * know where to submit itself.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Executor.BarrierExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * job类，将任务分发到不同的worker中。同时Job也充当事务的作用。
 *
 */
public abstract class Job<T> implements ChildrenManager<Job> {

    private BarrierExecutor executor;
    private Dispatcher      dispatcher;
    private Processor       processor;

    private boolean         isLast = true;  //是否是最后一个子Job
    private List<Job>       children;       //子job

    public Job(BarrierExecutor executor) {
        this.children = new ArrayList<>(1);
        this.executor = executor;
    }

    public BarrierExecutor getExecutor() {
        return executor;
    }

    public boolean execute(T task) {
        if (this.processor != null) {
            this.processor.onPreProcess(this, task);
        }
        // This result is passed to onPostProcess as isFound and returned to the caller unchanged.
        boolean ret = onExecute(task);
        if (this.processor != null) {
            this.processor.onPostProcess(this, task, ret);
        }
        if (!ret && !isLast && this.dispatcher != null) {
            //如果没找到，isLast==false，dispatcher != null （即父节点使用的是DispatchJob）,
            // 那么说明之前处理只是前期处理，还没有得到结果，需要父类进行进一步处理
            this.dispatcher.onDispatch(this, task);
        }
        return ret;
    }

    protected abstract boolean onExecute(T task);       //查询执行器

    public void setDispatcher(Dispatcher dispatcher) {		//设置分发器
        this.dispatcher = dispatcher;
    }

    public void setProcessor(Processor processor) {
        this.processor = processor;
    }

    public boolean isLast() {return this.isLast;}

    @Override
    public void addChild(Job job) {
        if (job != null) {
            // isLast turns false on the first non-null child and never becomes true again; null
            // children are ignored.
            if(this.isLast) {
                this.isLast = false;
            }
            this.children.add(job);
        }
    }

    @Override
    public Job findChild(int index) {
        int childNum = getChildrenNum();
        // Out-of-range indexes, negatives included, return null instead of throwing.
        if (index >= 0 && childNum > index) {
            return this.children.get(index);
        }
        return null;
    }

    @Override
    public int getChildrenNum() {
        return this.children.size();
    }

    /**
     * 处理器：在执行前后回调
     * @param <J>
     * @param <T>
     */
    public interface Processor<J extends Job, T> {
        void onPreProcess(J job, T t);
        void onPostProcess(J job, T t, boolean isFound);
    }


    /**
     * 分发器：执行未处理时进行分发
     * @param <J>
     * @param <T>
     */
    public interface Dispatcher<J extends Job, T> {
        void onDispatch(J job, T t);
    }

}
