/*
 * Fills a notification view built from the HUI layout with a title, a body, an image and up to
 * three action buttons. Each setter stores its value and, where it can, writes it into the held
 * RemoteViews at once. build() then writes every stored value again, chooses left or right
 * placement from the body's text direction and returns that same view object. If the context is
 * null no view is created, the setters only log and build() returns null.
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

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.NotificationUtils;
import com.lorredex.push.R;

import java.util.ArrayList;

public final class CollapsedNotificationBuilder {

    private Context context;

    /**
     * Created once and changed by every setter and build() call; repeated builds return this same
     * instance.
     */
    private RemoteViews collapsedView;

    private CharSequence body;

    private CharSequence title;

    private Bitmap image;

    private ArrayList<NotificationCompat.Action> actions;

    private int tint = -1;

    public CollapsedNotificationBuilder(Context context) {
        this.context = context;
        if (this.context != null) {
            this.collapsedView = new RemoteViews(context.getPackageName(), R.layout.HUI);
        } else {
            Log.e(AdpPushClient.TAG, "Builder: context is null");
        }
    }

    public final CollapsedNotificationBuilder setBody(CharSequence body) {
        // Stored with each line separator turned into a space, so "Hi\nthere" becomes "Hi there";
        // the view below still gets the raw text until build() overwrites it with this flattened
        // copy.
        this.body = body != null ? body.toString().replace(System.getProperty("line.separator"), " ") : null;

        if (collapsedView == null) {
            Log.e(AdpPushClient.TAG, "setBody: mCollapseView is null");
        } else {
            if (body != null) {
                collapsedView.setTextViewText(R.id.XTU, body);
            } else collapsedView.setViewVisibility(R.id.XTU, View.GONE);
        }

        return this;
    }

    public final CollapsedNotificationBuilder setTitle(CharSequence title) {
        this.title = title;
        if (collapsedView == null) {
            Log.e(AdpPushClient.TAG, "setTitle: mCollapseView is null");
        } else {
            if (title != null) {
                collapsedView.setTextViewText(R.id.LMH, title);
            } else collapsedView.setViewVisibility(R.id.LMH, View.GONE);
        }
        return this;
    }

    public final CollapsedNotificationBuilder setImage(Bitmap image) {
        this.image = image;
        if (collapsedView == null) {
            Log.e(AdpPushClient.TAG, "setLargeIcon: mCollapseView is null");
        } else {
            // A non-null image is placed only by build(), which picks AOP or KEM by text
            // direction.
            if (image == null) {
                collapsedView.setViewVisibility(R.id.AOP, View.GONE);
                collapsedView.setViewVisibility(R.id.KEM, View.GONE);
            }
        }
        return this;
    }

    private boolean flagOne = false;
    private boolean flagTwo = false;

    public final CollapsedNotificationBuilder setTint(int tint) {
        this.tint = tint;
        return this;
    }

    public final CollapsedNotificationBuilder setActions(ArrayList<NotificationCompat.Action> actions) {
        this.actions = actions;
        return this;
    }

    @Nullable
    public final RemoteViews build() {

        if (collapsedView == null) {
            Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mCollapseView is null");
            return null;
        }

        // A null body counts as left-to-right.
        final boolean isRTL = body != null && NotificationUtils.isRtl(body.toString());

        if (isRTL) {
            collapsedView.setInt(R.id.UFF, "setGravity", Gravity.START);
        } else {
            collapsedView.setInt(R.id.UFF, "setGravity", Gravity.END);
        }

        // Up to API 23 the DYH container gets 10dp of padding on the left, top and right and none
        // at the bottom.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (collapsedView == null) {
                Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mCollapseView is null");
            } else {
                final int UI_PADDING = 10;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Resources r = context.getResources();
                    // Converts dp to px rounded to the nearest pixel: at density 2.625, 10 * 2.625
                    // + 0.5 = 26.75, which the cast cuts to 26.
                    int _10dp = (int) (UI_PADDING * r.getDisplayMetrics().density + 0.5f);
                    collapsedView.setViewPadding(R.id.DYH, _10dp, _10dp, _10dp, 0);
                }
            }
        }

        if (body == null) {
            collapsedView.setViewVisibility(R.id.XTU, View.GONE);
        } else {
            collapsedView.setTextViewText(R.id.XTU, body);
        }

        // A whitespace-only title counts as absent: the title view is hidden and the body gets
        // 10dp of top padding instead.
        if (title == null || title.toString().trim().length() == 0) {
            collapsedView.setViewVisibility(R.id.LMH, View.GONE);
            final int UI_PADDING = 10;
            Resources r = context.getResources();
            int _10dp = (int) (UI_PADDING * r.getDisplayMetrics().density + 0.5f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                collapsedView.setViewPadding(R.id.XTU, 0, _10dp, 0, 0);
            }
        } else {
            collapsedView.setTextViewText(R.id.LMH, title);
        }

        // Both icon slots are hidden first so an image from an earlier build does not linger; then
        // only the slot matching the text direction is shown.
        collapsedView.setViewVisibility(R.id.AOP, View.GONE);

        collapsedView.setViewVisibility(R.id.KEM, View.GONE);
        if (image != null) {
            if (isRTL) {
                collapsedView.setImageViewBitmap(R.id.AOP, image);
                collapsedView.setViewVisibility(R.id.AOP, View.VISIBLE);
            } else {
                collapsedView.setImageViewBitmap(R.id.KEM, image);
                collapsedView.setViewVisibility(R.id.KEM, View.VISIBLE);
            }
        }

        // The button row's gravity is reset to START whatever the text direction.
        collapsedView.setInt(R.id.HUI, "setGravity", Gravity.START);
        if (actions == null || actions.isEmpty())
            collapsedView.setViewVisibility(R.id.HUI, View.GONE);
        else {
            // At most 3 actions get buttons; tint stays -1 unless set.
            // Buttons of an earlier build() are removed first, so each action shows once.
            collapsedView.removeAllViews(R.id.HUI);
            // With five actions, total is 3 and entries 0, 1 and 2 appear in list order.
            int total = Math.min(actions.size(), 3);
            for (int i = 0; i < total; i++) {
                RemoteViews button = NotificationUtils.createActionButton(actions.get(i), tint, context);
                collapsedView.addView(R.id.HUI, button);
            }
        }

        return collapsedView;
    }
}
