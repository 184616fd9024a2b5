package com.telvator.bfglib;

/**
 * A named notification with the user info its poster gives, delivered by NSNotificationCenter.
 */
public class NSNotification
{
    private final String mName;
    private final Object mUserInfo;

    private NSNotification(String name, Object userInfo)
    {
        mName = name;
        mUserInfo = userInfo;
    }

    public static NSNotification notificationWithName(String name, Object userInfo)
    {
        return new NSNotification(name, userInfo);
    }

    public String getName()
    {
        return mName;
    }

    public Object getUserInfo()
    {
        return mUserInfo;
    }
}
