package com.telvator.bfglib.bfgutils;

import java.util.concurrent.CountDownLatch;

/**
 * A one-way gate: threads that call waitUntilOpen block until open has been called once.
 */
public class Gateway
{
    private final String mName;
    private final CountDownLatch mLatch = new CountDownLatch(1);

    public Gateway(String name)
    {
        mName = name;
    }

    public void open()
    {
        mLatch.countDown();
    }

    public void waitUntilOpen()
    {
        if (mLatch.getCount() > 0)
        {
            bfgLog.debug(mName, "Waiting for the gateway to open");
        }
        try
        {
            mLatch.await();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
