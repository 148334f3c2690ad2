/*
 * Builds a table with one row per Service constant, each row showing an icon, a label, a configure
 * text and a toggle, and reports which sharing services the user has switched on. init inflates
 * the rows, tags each with its Service and maps Service to row; refresh then sets each row from
 * whether its service is configured and from its remembered choice. A row click either asks for
 * configuration, through the listener or by opening the preferences screen, or flips the toggle.
 * The toggle's change handler stores the choice, updates the icon and notifies the listener.
 */
package com.bellazo.android.snapbucket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.activity.prefs.SnapbucketPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareServices extends TableLayout {

    private ShareServicesListener listener;
    /**
     * init puts exactly one row per Service here; the capacity is sized to the number of
     * constants.
     */
    private Map<Service, View> serviceRowMap = new HashMap<Service, View>(Service.values().length);
    
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        
        public void onClick(final View v) {
            // The Service comes from the tag set by associateWith, so this listener relies on rows
            // that went through init.
            Service service = (Service) v.getTag();
            if (!service.sharingService.isConfigured()) {
                // service not configured yet: ask for configuration
                if (listener != null) {
                    listener.onConfigureShare(service.sharingService);
                } else {
                    SnapbucketPreferences.startActivity(getContext());
                }
            } else {
                // toggle toggle button
                ToggleButton toggleBtn = service.getToggle(v);
                // Flipping the toggle fires the change handler attached in refresh, which
                // memorizes and reports the new state.
                toggleBtn.toggle();
            }
        }
    };

    public ShareServices(Context context) {
        super(context);
        init(context);
    }

    public ShareServices(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public void setShareServicesListener(ShareServicesListener listener) {
        this.listener = listener;
    }

    public List<SharingService> getSelectedServices() {
        // The result follows enum declaration order, FACEBOOK then TWITTER then EMAIL, and holds
        // only services whose toggle is checked; refresh unchecks the toggles of unconfigured
        // services.
        List<SharingService> selected = new ArrayList<SharingService>(Service.values().length);
        for (Service service : Service.values()) {
            View row = serviceRowMap.get(service);
            if (row != null) {
                if (service.getToggle(row).isChecked()) {
                    selected.add(service.sharingService);
                }
            }
        }
        return selected;
    }
    
    protected void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a root and no attachToRoot flag, the base layout is attached to this table.
        inflater.inflate(R.layout.share_services_widget, this);
        
        serviceRowMap.clear();

        for (Service service : Service.values()) {
            // Each row is inflated against this table without attaching, so it gets this table's
            // layout params, and is then added explicitly.
            View row = inflater.inflate(R.layout.share_services_widget_row, this, false);
            addView(row);
            
            service.associateWith(row);
            
            // Every row starts with the off icon; refresh picks the final icon from the toggle
            // state.
            service.getServiceIcon(row).setImageResource(service.sharingService.getMediaPack().getIconOffId());
            service.getServiceText(row).setText(this.getServiceLabel(service));
            
            row.setOnClickListener(onClickListener);
            
            serviceRowMap.put(service, row);
        }
        
        // Runs last, after every row is mapped, because refresh looks rows up in serviceRowMap.
        refresh();
    }
    
    /**
     * Each call replaces every toggle's change listener with a new one and re-reads each service's
     * configured and remembered state.
     */
    public void refresh() {
        for (Service service : Service.values()) {
            final View row = serviceRowMap.get(service);
            if (row != null) {
                TextView configureText = service.getConfigureText(row);
                final ToggleButton toggle = service.getToggle(row);
                
                // The handler is attached before the setChecked calls below, so a state change
                // made here also memorizes, updates the icon and calls onToggleShare; during
                // construction the listener field is still null.
                toggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (service.sharingService.isMemorable()) {
                            service.sharingService.memorize(isChecked);
                        }
                        updateServiceIcon(row, service);
                        if (listener != null) {
                            listener.onToggleShare(service.sharingService, isChecked);
                        }
                    }
                });
                
                if (service.sharingService.isConfigured()) {
                    configureText.setVisibility(GONE);
                    toggle.setVisibility(VISIBLE);
                    if (service.sharingService.isMemorable()) {
                        toggle.setChecked(service.sharingService.getMemorizedSelection());
                    }
                } else {
                    configureText.setVisibility(VISIBLE);
                    toggle.setVisibility(GONE);
                    // An unconfigured service is forced off and its remembered choice reset to
                    // false, so it starts unselected once it is configured.
                    toggle.setChecked(false);
                    if (service.sharingService.isMemorable()) {
                        service.sharingService.memorize(false);
                    }
                }
                
                // Needed because setChecked fires the change handler only when the checked state
                // actually changes.
                updateServiceIcon(row, service);
            }
        }
    }

    private void updateServiceIcon(final View root, final Service service) {
        ToggleButton tb = service.getToggle(root);
        // The on icon needs both a checked toggle and a configured service; any other combination
        // shows the off icon.
        boolean iconOn = tb.isChecked() && service.sharingService.isConfigured();
        SharingService.MediaPack mp = service.sharingService.getMediaPack();
        int i = iconOn ? mp.getIconOnId() : mp.getIconOffId();
        service.getServiceIcon(root).setImageResource(i);
    }
    
    private String getServiceLabel(Service service) {
        return getContext().getString(service.serviceName);
    }
    
    /**
     * Each constant pairs a sharing service with the string resource for its label, and looks up
     * its row's child views by id.
     */
    private enum Service {
        FACEBOOK(SharingService.FACEBOOK, R.string.sharing_services_widget_facebook),
        TWITTER(SharingService.TWITTER, R.string.sharing_services_widget_twitter),
        EMAIL(SharingService.NATIVE, R.string.sharing_services_widget_email);
        
        SharingService sharingService;
        int serviceName;
        private Service(SharingService sharingService, int serviceName) {
            this.sharingService = sharingService;
            this.serviceName = serviceName;
        }
        
        public void associateWith(View root) {
            root.setTag(this);
        }
        public ImageView getServiceIcon(View root) {
            return (ImageView) root.findViewById(R.id.iv_service_icon);
        }
        public TextView getServiceText(View root) {
            return (TextView) root.findViewById(R.id.tv_service_name);
        }
        public TextView getConfigureText(View root) {
            return (TextView) root.findViewById(R.id.tv_configure);
        }
        public ToggleButton getToggle(View root) {
            return (ToggleButton) root.findViewById(R.id.tb_service);
        }
    }

    /**
     * onConfigureShare is called when an unconfigured row is clicked; onToggleShare is called
     * whenever a toggle's checked state changes.
     */
    public interface ShareServicesListener {
        void onConfigureShare(SharingService sharingService);
        void onToggleShare(SharingService sharingService, boolean isShared);
    } 

}
