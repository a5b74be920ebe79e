/*
 * Builds a dismissible banner view for one guest notification, identified by notificationId.
 * Pressing close hides the view and runs a SetFlagRequest for that id on the manager's
 * setFlagTask. isDismissed reads the same id's flag from the guest preferences and reports true
 * when that flag is not enabled.
 */
package ru.weltelor.android.realty.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.guest.GuestNotifyManager;
import ru.weltelor.android.realty.app.guest.SetFlagRequest;
import ru.weltelor.android.realty.r74.R;

public final class NotificationBanner {

    String notificationId;
    private String message;
    private Context context;

    public NotificationBanner(Context context, String notificationId, String message) {
        this.context = context;
        this.notificationId = notificationId;
        this.message = message;
    }

    public final View createView() {
        // Inflated without a parent, so the caller adds the returned view to its layout.
        final View bannerView = LayoutInflater.from(context).inflate(R.layout.notification_layout, null, false);
        TextView tvMessage = (TextView) bannerView.findViewById(android.support.design.R.id.text);
        tvMessage.setText(message);

        bannerView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuestNotifyManager manager = App.getGuestNotifyManager();
                manager.setFlagTask.execute(new SetFlagRequest(manager, notificationId));
                // The view is hidden at once, without waiting for the request.
                bannerView.setVisibility(View.GONE);
            }
        });
        return bannerView;
    }

    public final boolean isDismissed() {
        return !App.getGuestPreferences().isFlagEnabled(notificationId);
    }
}
