/*
 * Stretches an avatar background image while a StretchScrollView is dragged and restores it on
 * release. Each drag event grows the layout height by a step based on the screen space left. On
 * release, the saved height is written back and a 100 ms ReleaseAnimation starts on the image.
 */
package com.view.asim.model;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.view.asim.utils.SystemTool;
import com.view.asim.view.StretchScrollView;

public class AvatarBackgroundStretchListenerImpl implements StretchScrollView.OnScrollListener {

    private final static String TAG = AvatarBackgroundStretchListenerImpl.class.getSimpleName();

    private final ViewGroup.LayoutParams layoutParams;

    private final ImageView avatarBackgroundImg;

    private int STANDDARD_Y_DIFF = 2;

    /**
     * Height before any stretch, read from the image on each call while this is still zero.
     */
    private int mHeiht;

    public AvatarBackgroundStretchListenerImpl(ImageView aBackImage) {
        this.avatarBackgroundImg = aBackImage;
        layoutParams = avatarBackgroundImg.getLayoutParams();
    }

    @Override
    public void onScroll(boolean move) {
        if (mHeiht == 0) {
            mHeiht = avatarBackgroundImg.getHeight();
        }
        if (move) {
            // The division is integer: a 1920 screen and a 600 image give 1320/200 = 6, so the
            // height grows by 2*6 = 12 pixels. Growth stops once the image reaches screen height.
            int factor = (int) Math.ceil((SystemTool.screenHeight() - avatarBackgroundImg.getHeight()) / 200);
            if (avatarBackgroundImg.getHeight() < SystemTool.screenHeight()) {
                layoutParams.height = avatarBackgroundImg.getHeight() + STANDDARD_Y_DIFF * factor;
            }
            avatarBackgroundImg.requestLayout();
        } else {
            layoutParams.height = mHeiht;
            ReleaseAnimation animation = new ReleaseAnimation(avatarBackgroundImg, mHeiht);
            animation.setDuration(100);
            avatarBackgroundImg.startAnimation(animation);
        }
    }

}
