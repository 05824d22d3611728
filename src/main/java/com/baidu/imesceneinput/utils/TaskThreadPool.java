/*
 * Runs queued Runnables one at a time on a single background thread, in the order they were added.
 * addRunnable assigns a rising id and stores the task both in a map keyed by id and in a FIFO list
 * of ids. The worker takes the first id, removes its task under the lock and runs it outside the
 * lock. Calls must come in the order init, start, then stop. init creates the collections, thread
 * and latch, start launches the thread, and stop waits on the latch until the worker has left its
 * loop and emptied both queues.
 */
package com.baidu.imesceneinput.utils;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TaskThreadPool {
    private Thread mThread;
    private Integer mTaskId;

    /**
     * The map and the id list are changed together under mTaskListLock. The lock, not the
     * concurrent map alone, keeps the two consistent with each other.
     */
    private ConcurrentHashMap<Integer, Runnable> mTaskList;
    private LinkedList<Integer> mTaskIds;
    private final Lock mTaskListLock = new ReentrantLock();

    /**
     * The worker counts this down once as it exits, and stop blocks on it.
     */
    private CountDownLatch mCountDownLatch;
    private volatile boolean mStop;

    private static class SingletonHolder {
        public static final TaskThreadPool sInst = new TaskThreadPool();
    }

    public static TaskThreadPool getInstance() {
        return SingletonHolder.sInst;
    }

    public void init() {
        // The pool starts stopped; start is what clears mStop and launches the thread.
        mStop = true;
        // Ids begin at 0 here and are incremented before use, so the first task gets id 1 and the
        // second gets id 2.
        mTaskId = new Integer(0);
        mTaskList = new ConcurrentHashMap<Integer, Runnable>();
        mTaskIds = new LinkedList<Integer>();
        mCountDownLatch = new CountDownLatch(1);

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mStop) {
                    mTaskListLock.lock();
                    // With no work, the worker releases the lock and sleeps 100 ms before checking
                    // again, so a newly added task can wait up to about that long.
                    if (mTaskIds.isEmpty()) {
                        mTaskListLock.unlock();
                        try {
                            Thread.sleep(100);
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Integer id = mTaskIds.removeFirst();
                    Runnable runnable = mTaskList.remove(id);
                    mTaskListLock.unlock();

                    // Running the task outside the lock lets other threads add or delete tasks
                    // while it executes.
                    if (runnable != null) {
                        runnable.run();
                    }
                }

                // Once the loop ends, any tasks still queued are dropped, not run.
                mTaskListLock.lock();
                mTaskList.clear();
                mTaskIds.clear();
                mTaskListLock.unlock();
                mCountDownLatch.countDown();
            }
        });

    }

    public void start() {
        if (mStop) {
            mStop = false;
            // Clearing here discards any tasks added between init and start.
            mTaskList.clear();
            mTaskIds.clear();
            mThread.start();
        }
    }

    public void stop() {
        if (!mStop) {
            // The worker only sees the volatile flag after its current task or sleep, so stop can
            // block for as long as a running task takes.
            mStop = true;
            try {
                mCountDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public int addRunnable(Runnable runnable) {
        mTaskListLock.lock();
        mTaskId++;
        // The id is copied while the lock is held, so the returned value belongs to this task even
        // if another thread adds one right after.
        int taskId = mTaskId;
        mTaskList.put(mTaskId, runnable);
        mTaskIds.add(mTaskId);
        mTaskListLock.unlock();
        return taskId;
    }

    public boolean deleteRunnable(int taskId) {
        mTaskListLock.lock();
        if (mTaskList.containsKey(taskId)){
            mTaskList.remove(taskId);
            // Wrapping the id in Integer selects LinkedList.remove(Object); remove(int) would
            // treat the id as a list index.
            boolean ret = mTaskIds.remove(new Integer(taskId));

            mTaskListLock.unlock();
            return ret;
        } else {
            mTaskListLock.unlock();
        }

        return false;
    }

    /**
     * Returns the queued task for an id, or null once the worker has taken it, it has been
     * deleted, or it never existed.
     */
    public Runnable getRunnable(int taskId) {
        mTaskListLock.lock();
        if (mTaskList.containsKey(taskId)){
            Runnable runnable =  mTaskList.get(taskId);
            mTaskListLock.unlock();
            return runnable;
        } else {
            mTaskListLock.unlock();
        }
        return null;
    }
}
