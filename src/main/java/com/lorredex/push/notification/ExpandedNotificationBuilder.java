/*
 * Fills the expanded notification view with a title, a body, a big image, a large icon and up to
 * three action buttons. Setters store their values and write them straight into the held
 * RemoteViews, which starts from the NZV layout. build() swaps in a fresh MRR view when no image
 * is set, then rewrites every stored value, places the large icon by the body's text direction and
 * returns the view. With a null context no view exists, the setters only log and build() returns
 * null.
 */
package com.lorredex.push.notification;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.NotificationUtils;
import com.lorredex.push.R;

import java.util.ArrayList;

public final class ExpandedNotificationBuilder {

    private Context context;

    /**
     * Shared by the setters and build(); build() may replace it, and setters called afterwards
     * write into the replacement.
     */
    private RemoteViews expandedView;

    private CharSequence body;

    private CharSequence title;

    private Bitmap image;

    private Bitmap largeIcon;

    private ArrayList<NotificationCompat.Action> actions;

    private int tint = -1;

    public ExpandedNotificationBuilder(
            @NonNull Context context
    ) {
        this.context = context;
        if (this.context != null) {
            this.expandedView = new RemoteViews(context.getPackageName(), R.layout.NZV);


        } else {
            Log.e(AdpPushClient.TAG, "Builder: context is null");
        }
    }

    public final ExpandedNotificationBuilder setBody(CharSequence body) {
        // Kept as given, line breaks included, unlike the collapsed builder.
        this.body = body;
        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "setBody: mExpandedView is null");
        } else {
            if (body != null) {
                expandedView.setTextViewText(R.id.XTU, body);
                // Made visible again here, so a body set after a null one still shows.
                expandedView.setViewVisibility(R.id.XTU, View.VISIBLE);
            } else expandedView.setViewVisibility(R.id.XTU, View.GONE);
        }

        return this;
    }

    public final ExpandedNotificationBuilder setTitle(CharSequence title) {
        this.title = title;
        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "setTitle: mExpandedView is null");
        } else {
            if (title != null) {
                expandedView.setTextViewText(R.id.LMH, title);
                expandedView.setViewVisibility(R.id.LMH, View.VISIBLE);
            } else {
                expandedView.setViewVisibility(R.id.LMH, View.GONE);
            }

        }
        return this;
    }

    public final ExpandedNotificationBuilder setImage(Bitmap image) {
        this.image = image;
        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "setImage: mExpandedView is null");
        } else {
            if (image != null) {
                expandedView.setImageViewBitmap(R.id.YCE, image);
                expandedView.setViewVisibility(R.id.YCE, View.VISIBLE);
            } else {
                expandedView.setViewVisibility(R.id.YCE, View.GONE);
            }
        }
        return this;
    }

    public final ExpandedNotificationBuilder setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "setLargeIcon: mCollapseView is null");
        } else {
            // A non-null icon is placed only by build(), in AOP or KEM depending on text
            // direction.
            if (largeIcon == null) {
                expandedView.setViewVisibility(R.id.AOP, View.GONE);
                expandedView.setViewVisibility(R.id.KEM, View.GONE);
            }
        }
        return this;
    }

    private boolean flagOne = false;
    private boolean flagTwo = false;

    public final ExpandedNotificationBuilder setTint(int tint) {
        this.tint = tint;
        return this;
    }

    public final ExpandedNotificationBuilder setActions(ArrayList<NotificationCompat.Action> actions) {
        this.actions = actions;
        return this;
    }

    @Nullable
    public final RemoteViews build() {
        if (expandedView == null) {
            Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mExpandedView is null");
            return null;
        }

        final boolean isRTL;
        // Without an image the layout without an image area is used
        if (image == null) {
            // The new view starts blank, so every setter call made on the old one is lost; that is
            // why the steps below write the body, title, icon and actions again from the fields.
            // The replacement stays in expandedView for later calls.
            expandedView = new RemoteViews(context.getPackageName(), R.layout.MRR);
        }

        // A null body counts as left-to-right, which sets the UFF gravity to END and puts the
        // large icon in KEM.
        isRTL = body != null && NotificationUtils.isRtl(body.toString());

        if (isRTL) {
            expandedView.setInt(R.id.UFF, "setGravity", Gravity.START);
        } else {
            expandedView.setInt(R.id.UFF, "setGravity", Gravity.END);
        }


        // Up to API 23 the DYH container gets 10dp of padding on the left, top and right and none
        // at the bottom.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (expandedView == null) {
                Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mExpandedView is null");
            } else {
                final int UI_PADDING = 10;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    int padding = NotificationUtils.dpToPx(UI_PADDING, context);
                    expandedView.setViewPadding(R.id.DYH, padding, padding, padding, 0);
                }
            }
        }

        if (body == null) {
            expandedView.setViewVisibility(R.id.XTU, View.GONE);
        } else {
            expandedView.setTextViewText(R.id.XTU, body);
        }

        // A null or whitespace-only title is hidden and replaced by 10dp of top padding on the
        // body.
        if (title == null || title.toString().trim().length() == 0) {
            expandedView.setViewVisibility(R.id.LMH, View.GONE);
            final int UI_PADDING = 10;
            Resources r = context.getResources();
            // Rounded to the nearest pixel: at density 3, 10 * 3 + 0.5 = 30.5, which the cast cuts
            // to 30.
            int _10dp = (int) (UI_PADDING * r.getDisplayMetrics().density + 0.5f);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                expandedView.setViewPadding(R.id.XTU, 0, _10dp, 0, 0);
            }
        } else {
            expandedView.setTextViewText(R.id.LMH, title);
        }

        // With no image YCE is set to GONE; with one, the bitmap goes in and its visibility is
        // left as setImage set it.
        if (image == null) {
            expandedView.setViewVisibility(R.id.YCE, View.GONE);
        } else {
            expandedView.setImageViewBitmap(R.id.YCE, image);
        }

        // Both icon slots are hidden before the one for the text direction is shown, so at most
        // one is visible.
        expandedView.setViewVisibility(R.id.AOP, View.GONE);
        expandedView.setViewVisibility(R.id.KEM, View.GONE);

        if (largeIcon != null) {
            if (isRTL) {
                expandedView.setImageViewBitmap(R.id.AOP, largeIcon);
                expandedView.setViewVisibility(R.id.AOP, View.VISIBLE);
            } else {
                expandedView.setImageViewBitmap(R.id.KEM, largeIcon);
                expandedView.setViewVisibility(R.id.KEM, View.VISIBLE);
            }
        }

        // The button row's gravity is START whatever the text direction.
        expandedView.setInt(R.id.HUI, "setGravity", Gravity.START);
        if (actions == null || actions.isEmpty()) {
            expandedView.setViewVisibility(R.id.HUI, View.GONE);
        } else {
            // At most 3 actions get buttons; the rest are dropped.
            // Buttons of an earlier build() are removed first, so each action shows once.
            expandedView.removeAllViews(R.id.HUI);
            // With two actions total is 2 and both appear; with four, the fourth is left out.
            int total = Math.min(actions.size(), 3);
            for (int i = 0; i < total; i++) {
                RemoteViews button = NotificationUtils.createActionButton(actions.get(i), tint, context);
                expandedView.addView(R.id.HUI, button);
            }
        }

        return expandedView;
    }
}
