/*
 * Overlays a full-screen splash image on the Unity player's view and later removes it.
 * CreateAndShow builds the overlay and keeps it in a static instance; Kill removes that view on
 * the UI thread, so CreateAndShow must have run first.
 */
package com.telvator.evermerge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telvator.bfglib.bfgutils.bfgUtils;
import com.unity3d.player.UnityPlayer;

public class SplashDialog {
    private static SplashDialog instance;
    private UnityPlayer mUnityPlayer;

    private ViewGroup mViewGroup;
    private View mView;

    public static void Kill()
    {
        bfgUtils.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                instance.RemoveView();
            }
        });
    }

    public void RemoveView()
    {
        mViewGroup.removeView(mView);
    }

    public SplashDialog(UnityPlayer unityPlayer) {
        mUnityPlayer = unityPlayer;

        FrameLayout frameLayout = new FrameLayout(mUnityPlayer.getContext());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView imageView=new ImageView(mUnityPlayer.getContext());
        // Looks the drawable up by name at runtime; if bfg_logo is absent getIdentifier returns 0
        // and no image is shown.
        int resId = mUnityPlayer.getResources().getIdentifier("bfg_logo", "drawable", mUnityPlayer.getContext().getPackageName());
        imageView.setImageResource(resId);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frameLayout.addView(imageView);
        mView = frameLayout;

        // Adding to the Unity view's parent after that view places the overlay on top of it.
        mViewGroup = (ViewGroup)mUnityPlayer.getView().getParent();
        mViewGroup.addView(mView);
    }

    public static void CreateAndShow(final UnityPlayer unityPlayer)
    {
        instance = new SplashDialog(unityPlayer);
    }
}
