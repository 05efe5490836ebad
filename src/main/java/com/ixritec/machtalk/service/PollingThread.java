/*
 * Provides a stoppable loop thread: run sleeps intervalMs (500 ms by default), then calls tick,
 * which subclasses override, until halt clears the volatile running flag. Exceptions from sleep or
 * tick are printed, and the loop continues.
 */
package com.ixritec.machtalk.service;

/**
 * 按固定间隔循环调用 tick() 的线程
 */
public class PollingThread extends Thread {

    private static final String TAG_NAME = PollingThread.class.getSimpleName();

    protected volatile boolean running = true;
    protected int intervalMs = 500;

    public void halt() {
        running = false;
    }
    /**
     * Setting the flag again only keeps a running loop going; once run has returned, the thread
     * cannot be started again.
     */
    public void resumeLoop() {
        running = true;
    }

    protected void tick() throws InterruptedException
    {

    }

    @Override
    public void run() {
        while (running)
        {
            try
            {
                Thread.sleep(intervalMs);
                tick();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
