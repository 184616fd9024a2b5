/*
 * Lazily builds one Volley RequestQueue, with a disk cache in a "volley" folder under the cache
 * dir and HTTP through HurlStack. The queue starts at once, so requests added later run.
 */
package com.telvator.bfglib.bfgnetworking;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.telvator.bfglib.bfgManager;

import java.io.File;

/**
 * The SDK's one Volley request queue, made from the working context on first use.
 */
public class bfgVolley
{
    private static bfgVolley sInstance;
    private final RequestQueue mRequestQueue;

    private bfgVolley()
    {
        // Needs bfgManager's working context, so the first getInstance must come after
        // initializeWithActivity.
        File cacheDir = new File(bfgManager.getWorkingContext().getCacheDir(), "volley");
        mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    public static synchronized bfgVolley getInstance()
    {
        if (null == sInstance)
        {
            sInstance = new bfgVolley();
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request)
    {
        mRequestQueue.add(request);
    }
}
