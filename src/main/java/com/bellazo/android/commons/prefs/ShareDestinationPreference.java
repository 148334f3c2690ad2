/*
 * A settings row for one sharing service, showing its icon, its display name and whether it is
 * configured. Clicks go to an action handler: a configured service leads to a delete request, an
 * unconfigured one to a configuration request. The handler is given to the constructor or, failing
 * that, taken from a context that implements the handler interface. Calling refresh() makes the
 * row rebind so the status text is read again from the service.
 */
package com.bellazo.android.commons.prefs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.share.ShareDestinationActionHandler;
import com.bellazo.android.commons.share.SharingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareDestinationPreference extends Preference {
    private static final Logger logger = LoggerFactory.getLogger(ShareDestinationPreference.class);

    private SharingService sharingService;
    private ShareDestinationActionHandler handler;
    /**
     * Holds the last view passed to onBindView; it is read only by the debug log in refresh().
     */
    private View boundView;

    public ShareDestinationPreference(Context context, SharingService sharingService) {
        super(context);

        if (logger.isDebugEnabled()) {
            logger.debug("construct");
        }

        this.sharingService = sharingService;

        // If the handler hasn't been explicitly set, try to use the context as an action handler
        if (context instanceof ShareDestinationActionHandler) {
            handler = (ShareDestinationActionHandler) context;
        }
    }

    public ShareDestinationPreference(Context context, SharingService sharingService, ShareDestinationActionHandler handler) {
        super(context);

        if (logger.isDebugEnabled()) {
            logger.debug("construct");
        }

        this.sharingService = sharingService;
        this.handler = handler;
    }

    public void refresh() {
        if (logger.isDebugEnabled()) {
            logger.debug("Refreshing preference view: " + getKey() + ", boundView=" + boundView);
        }

        // notifyChanged causes the row to be rebound, which calls onBindView again and reloads the
        // configured state and account name.
        notifyChanged();
    }

    @Override
    protected void onClick() {
        if (logger.isDebugEnabled()) {
            logger.debug("onClick");
        }

        super.onClick();

        // Configured means the user is offered removal of the share; unconfigured means the user
        // must set it up first.
        if (handler != null) {
            if (sharingService.isConfigured()) {
                handler.onShareDeleteRequested(sharingService);
            }
            else {
                handler.onShareConfigurationRequired(sharingService);
            }
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        if (logger.isDebugEnabled()) {
            logger.debug("onCreateView");
        }

        // The layout must be set before super.onCreateView, which inflates the current layout
        // resource; setting it afterwards would leave this row with the previous layout.
        setLayoutResource(R.layout.share_destination_descr);

        // The row is only disabled here when logged out; nothing in this class enables it again.
        if (!Host.isLoggedIn()) {
            setEnabled(false);
        }

        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        if (logger.isDebugEnabled()) {
            logger.debug("onBindView");
        }

        super.onBindView(view);
        boundView = view;

        // Icon and name come from resource ids held by the service's media pack. The view ids must
        // exist in the share_destination_descr layout, otherwise findViewById returns null and the
        // setters throw.
        Drawable shareDestIcon = getContext().getResources().getDrawable(sharingService.getMediaPack().getIconOnId());
        ImageView imageView = (ImageView) view.findViewById(R.id.share_destination_icon);
        imageView.setImageDrawable(shareDestIcon);

        TextView textView = (TextView) view.findViewById(R.id.share_destination_name);
        textView.setText(getContext().getString(sharingService.getMediaPack().getDisplayNameId()));

        textView = (TextView) view.findViewById(R.id.share_destination_status);

        // For a configured service the account name is formatted into the status string; otherwise
        // a fixed unconfigured text is shown.
        if (sharingService.isConfigured()) {
            textView.setText(getContext().getString(R.string.share_destination_configured, sharingService.getAccountName()));
        }
        else {
            textView.setText(getContext().getText(R.string.share_destination_unconfigured));
        }
    }
}
