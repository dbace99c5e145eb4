/*
 * Draws a debug banner showing a title and a message inside the view group given to attachTo, but
 * only when DorteviaManager reports a debuggable build. The visible flag records whether the
 * banner should be up, so attachTo can restore that state on a new container; setVisible changes
 * only the flag. show and hide edit views on the current activity's UI thread and find the banner
 * again by its fixed view id instead of keeping a reference.
 */
package com.dortevia.sdk.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevia.sdk.resources.ColorResources;
import com.dortevia.sdk.resources.ResourceHelper;
import com.dortevia.sdk.utils.LongClickListener;
import com.dortevia.sdk.utils.StringDecryptor;
import com.dortevia.sdk.utils.UiUtils;

public class BannerOverlay {

    /**
     * Touches no views; the flag takes effect at the next attachTo.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    private boolean visible = false;
    private String title;
    private String message;

    private static final BannerOverlay INSTANCE = new BannerOverlay();
    public static BannerOverlay getInstance() {
        return INSTANCE;
    }
    private BannerOverlay() {}

    private ViewGroup container = null;

    /**
     * Has to run before show, hide or updateText, because they all look up views in container.
     */
    public void attachTo(ViewGroup group) {
        container = group;
        if (visible) show();
        else hide();
    }

    public void updateText(String newMessage, String newTitle) {
        if (DorteviaManager.getInstance().isDebuggable()) {
            // Compares references, so equal text held in a different String object still counts as
            // a change; show is called in either case.
            if (newMessage != message || newTitle != title) {
                title = newTitle;
                message = newMessage;
                updateTextViews();
            }
            show();
        }
    }

    private void updateTextViews() {
        DorteviaManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the update when no banner is attached; show builds the banner with the
                // current fields later.
                if (container.findViewById(ResourceHelper.getBannerViewId()) != null) {
                    ((TextView) container.findViewById(ResourceHelper.getTitleViewId())).setText(title);
                    ((TextView) container.findViewById(ResourceHelper.getMessageViewId())).setText(message);
                }
            }
        });
    }

    @SuppressLint("NewApi")
    public void show() {
        if (DorteviaManager.getInstance().isDebuggable()) {
            DorteviaManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Builds the banner only when the container does not already have it, so
                    // repeated show calls do not stack banners.
                    if (container.findViewById(ResourceHelper.getBannerViewId()) == null) {

                        FrameLayout frameLayout = new FrameLayout(DorteviaManager.getInstance().getContext());

                        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);

                        // The top margin equals the status bar height; with a 63 px status bar,
                        // the banner starts 63 px down.
                        frameLayoutParams.setMargins(0, getStatusBarHeight(DorteviaManager.getInstance().getContext()), 0, 0);

                        // setBackground exists from API 16; older versions use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            frameLayout.setBackground(new ResourceHelper(ColorResources.getBannerColor(), 2.0F));
                        } else {
                            frameLayout.setBackgroundDrawable(new ResourceHelper(ColorResources.getBannerColor(), 2.0F));
                        }

                        frameLayout.setId(ResourceHelper.getBannerViewId());

                        LinearLayout linearLayout = new LinearLayout(DorteviaManager.getInstance().getContext());
                        linearLayout.setOrientation(LinearLayout.VERTICAL);

                        linearLayout.addView(UiUtils.styleLabel(new TextView(DorteviaManager.getInstance().getContext()),
                                StringDecryptor.decrypt("") + title, ResourceHelper.getTitleViewId(), -8));
                        linearLayout.addView(UiUtils.styleLabel(new TextView(DorteviaManager.getInstance().getContext()),
                                StringDecryptor.decrypt("") + message, ResourceHelper.getMessageViewId(), 0));

                        linearLayout.setOnLongClickListener(new LongClickListener());

                        FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        frameLayout.addView(linearLayout, linearLayoutParams);

                        container.addView(frameLayout,frameLayoutParams);
                    } else {
                        TextView titleView = (TextView) container.findViewById(ResourceHelper.getTitleViewId());
                        TextView messageView = (TextView) container.findViewById(ResourceHelper.getMessageViewId());
                        if (!titleView.getText().toString().equals(title) || !messageView.getText().toString().equals(message)) {
                            updateTextViews();
                        }
                    }
                }
            });
            // Set at once, before the posted runnable has run.
            visible = true;
        }
    }

    /**
     * Unlike show, this does not check isDebuggable and leaves visible unchanged, so a later
     * attachTo shows the banner again if the flag is set.
     */
    public void hide() {
        DorteviaManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (container.findViewById(ResourceHelper.getBannerViewId()) != null) {
                   container.removeView(container.findViewById(ResourceHelper.getBannerViewId()));
               }
            }
        });
    }

    /**
     * Looks up a dimension resource by name; getIdentifier returns 0 when nothing is found, and
     * the method then returns 0.
     */
    public int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
