/*
 * Keeps a list of observations, each an observer, a method name and a notification name, in one
 * process-wide center from defaultCenter. addObserver and removeObserver change the list under the
 * center's lock. postNotification queues a run on the main looper after the delay, and deliver
 * then walks the list and calls each matching method by reflection. The list is copy-on-write, so
 * delivery reads a snapshot without the lock, and a change made during a delivery shows only in
 * later ones.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers posted notifications on the main thread by calling, on each observer of that name,
 * the public method it registered, with the notification as its one argument.
 */
public class NSNotificationCenter
{
    private static final String TAG = NSNotificationCenter.class.getSimpleName();
    private static NSNotificationCenter sDefaultCenter = null;

    private static class Observation
    {
        final Object observer;
        final String methodName;
        final String notificationName;

        Observation(Object observer, String methodName, String notificationName)
        {
            this.observer = observer;
            this.methodName = methodName;
            this.notificationName = notificationName;
        }
    }

    private final List<Observation> mObservations = new CopyOnWriteArrayList<>();

    public static synchronized NSNotificationCenter defaultCenter()
    {
        if (null == sDefaultCenter)
        {
            sDefaultCenter = new NSNotificationCenter();
        }
        return sDefaultCenter;
    }

    /**
     * Notifications carry no sender, so an observer hears every notification of its name; adding
     * the same observation twice keeps one.
     */
    public synchronized void addObserver(Object observer, String methodName, String notificationName, Object sender)
    {
        for (Observation observation : mObservations)
        {
            if (observation.observer == observer && observation.methodName.equals(methodName)
                    && observation.notificationName.equals(notificationName))
            {
                return;
            }
        }
        mObservations.add(new Observation(observer, methodName, notificationName));
    }

    public synchronized void removeObserver(Object observer, String notificationName, Object sender)
    {
        for (Observation observation : mObservations)
        {
            // The method name and sender play no part here, so every observation of this observer
            // for that name is removed. Removing inside the loop is allowed because the
            // copy-on-write iterator walks the list as it was when the loop began.
            if (observation.observer == observer && observation.notificationName.equals(notificationName))
            {
                mObservations.remove(observation);
            }
        }
    }

    public void postNotification(final NSNotification notification, long delayMs)
    {
        // A Handler on the main looper runs observers on the main thread; even a zero delay from
        // the main thread runs them later, not within this call.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                deliver(notification);
            }
        }, delayMs);
    }

    private void deliver(NSNotification notification)
    {
        for (Observation observation : mObservations)
        {
            if (observation.notificationName.equals(notification.getName()))
            {
                try
                {
                    // getMethod finds only public methods, inherited ones included, that take
                    // exactly one NSNotification. A missing or non-public method, or an exception
                    // thrown inside it, is logged in the catch, and the loop goes on to the next
                    // observer.
                    observation.observer.getClass().getMethod(observation.methodName, NSNotification.class)
                            .invoke(observation.observer, notification);
                }
                catch (Exception e)
                {
                    bfgLog.e(TAG, "Observer " + observation.methodName + " failed for "
                            + notification.getName() + ": " + e);
                }
            }
        }
    }
}
