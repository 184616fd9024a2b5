package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The SDK's persisted settings: kept in memory and written whole, with their Java types, to a file
 * in the app's files dir on every set and on write.
 */
public class bfgSettings
{
    private static final String TAG = bfgSettings.class.getSimpleName();
    private static final String SETTINGS_FILE_NAME = "bfg_settings.ser";

    private static final Hashtable<String, Object> sSettings = new Hashtable<>();
    private static File sSettingsFile = null;

    /**
     * Loads the stored settings on the first call; later calls keep what is in memory.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void initializeWithContext(Context context)
    {
        if (null != sSettingsFile)
        {
            return;
        }
        sSettingsFile = new File(context.getFilesDir(), SETTINGS_FILE_NAME);
        if (sSettingsFile.exists())
        {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(sSettingsFile)))
            {
                sSettings.putAll((Hashtable<String, Object>) in.readObject());
            }
            catch (IOException | ClassNotFoundException e)
            {
                bfgLog.e(TAG, "Could not read the stored settings: " + e);
            }
        }
    }

    public static synchronized Object get(String key)
    {
        return sSettings.get(key);
    }

    public static synchronized long getLong(String key, long defaultValue)
    {
        Object value = sSettings.get(key);
        return (value instanceof Number) ? ((Number) value).longValue() : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static synchronized Vector<Hashtable<String, Object>> getDictionaryArray(String key,
            Vector<Hashtable<String, Object>> defaultValue)
    {
        Object value = sSettings.get(key);
        return (value instanceof Vector) ? (Vector<Hashtable<String, Object>>) value : defaultValue;
    }

    public static synchronized void set(String key, Object value)
    {
        sSettings.put(key, value);
        write();
    }

    /**
     * Writes all settings, so values changed in place since their set are kept too.
     */
    public static synchronized void write()
    {
        if (null == sSettingsFile)
        {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(sSettingsFile)))
        {
            out.writeObject(sSettings);
        }
        catch (IOException e)
        {
            bfgLog.e(TAG, "Could not write the settings: " + e);
        }
    }
}
