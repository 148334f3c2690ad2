/*
 * Shows a horizontal row of toggle buttons, one per sharing service, plus an add button, and
 * reports the user's choices to two listeners. initializeServices picks the build path from
 * pickerMode: SHOW_ALL lists every entry in SharingService.ALL, while SHOW_CONFIGURED lists only
 * the services that the logged-in user's SharingServiceProvider reports as configured. Both paths
 * rebuild the buttons only when the provider's last-updated value is greater than lastUpdated, so
 * refresh(true) resets that field to -1 to force a rebuild. Each button carries its SharingService
 * as its tag, and the selection, save, restore and memorize code all read it back from there.
 */
package com.bellazo.android.commons.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.LoginManager;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.share.SharingService;
import com.bellazo.android.commons.share.SharingServiceProvider;
import com.bellazo.api.service.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareServicePicker extends LinearLayout {

  private static final Logger logger = LoggerFactory.getLogger(ShareServicePicker.class);

  private static final String PARCELABLE_LAST_ACCESSED = "parcelable_last_accessed";
  private static final String PARCELABLE_PARENT = "parcelable_parent";

  /**
   * Tells the configuration listener whether a new service should be added or an existing one
   * changed; the code here only ever sends ADD_SERVICE.
   */
  public static enum ConfigurationMode {
    ADD_SERVICE,
    CONFIGURE_SERVICE;
  }

  public static enum PickerMode {
    SHOW_ALL,
    SHOW_CONFIGURED;
  }

  /**
   * Receives the service name, or null when the add button was pressed rather than a specific
   * service.
   */
  public static interface ShareServicePickerListener {

    void serviceConfigurationRequested(ShareServicePicker source, ConfigurationMode mode, String serviceName);
  }

  private PickerMode pickerMode = PickerMode.SHOW_CONFIGURED;

  private ShareServicePickerListener shareServicePickerListener;

  private LinearLayout serviceContainer;

  private Button addButton;

  private OnSelectionChangedListener onSelectionChangedListener;

  private CompoundButton.OnCheckedChangeListener buttonCheckedChangedListener;

  private int serviceButtonWidth = LayoutParams.WRAP_CONTENT;

  private int serviceButtonHeight = LayoutParams.WRAP_CONTENT;

  /**
   * Provider timestamp of the last rebuild in SHOW_CONFIGURED mode; -1 means no rebuild yet, so
   * the next check rebuilds whenever the provider value is above -1.
   */
  private long lastUpdated = -1;

  public ShareServicePicker(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.share_service_picker, this, true);
    serviceContainer = (LinearLayout) findViewById(R.id.share_service_picker_service_container);

    // Attributes are read before the first build so that a configured button size applies to the
    // buttons created by initializeServices below.
    initAttrs(attrs, defStyle);

    // Shared by every service button so that all of them route through
    // serviceButtonCheckedChanged.
    buttonCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        serviceButtonCheckedChanged(buttonView, isChecked);
      }

    };

    addButton = (Button) findViewById(R.id.share_service_picker_add_button);
    addButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        fireServiceConfigurationRequested(ConfigurationMode.ADD_SERVICE, null);
      }

    });
    initializeServices();
  }

  public ShareServicePicker(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Indexes 0 and 1 of the ShareServicePicker styleable are the button width and height; -1 serves
   * as the "not set" default and leaves the WRAP_CONTENT size in place.
   */
  protected void initAttrs(AttributeSet attrs, int defStyle) {
    TypedArray a = getContext().obtainStyledAttributes(
        attrs,
        R.styleable.ShareServicePicker,
        defStyle, 0);
    int indexInt;
    int index;
    for (int i = 0; i < a.getIndexCount(); ++i) {
      index = a.getIndex(i);
      switch (index) {
        // button width
        case 0:
          indexInt = a.getDimensionPixelSize(index, -1);
          if (indexInt != -1) {
            setServiceButtonWidth(indexInt);
          }
          break;
        // button height
        case 1:
          indexInt = a.getDimensionPixelSize(index, -1);
          if (indexInt != -1) {
            setServiceButtonHeight(indexInt);
          }
          break;
      }

    }
    a.recycle();
  }

  public PickerMode getPickerMode() {
    return pickerMode;
  }

  /**
   * Changing the mode discards the current buttons through refresh(true); setting the same mode
   * again does nothing.
   */
  public void setPickerMode(PickerMode pickerMode) {
    if (pickerMode != this.pickerMode) {
      this.pickerMode = pickerMode;
      refresh(true);
    }
  }

  public void refresh() {
    refresh(false);
  }

  /**
   * Without forceRefresh the buttons are rebuilt only if the provider reports a newer update than
   * the last rebuild.
   */
  public void refresh(boolean forceRefresh) {
    if (forceRefresh) {
      lastUpdated = -1;
    }
    initializeServices();
  }

  private void fireServiceConfigurationRequested(ConfigurationMode mode, SharingService service) {
    if (this.shareServicePickerListener != null) {
      shareServicePickerListener.serviceConfigurationRequested(this, mode, service == null ? null : service
          .getServiceName());
    }
  }

  /**
   * For a configured service, any toggle is reported as a selection change. For an unconfigured
   * one, checking it asks the listener to add that service and then unchecks the button again;
   * that setChecked(false) calls back into this method with isChecked false, which does nothing
   * further. If no configuration listener is set, the button simply stays checked.
   */
  private void serviceButtonCheckedChanged(CompoundButton button, boolean isChecked) {
    SharingService service = (SharingService) button.getTag();
    if (service.isConfigured()) {
      if (this.onSelectionChangedListener != null) {
        onSelectionChangedListener.selectionChanged(this);
      }
    } else {
      if (this.shareServicePickerListener != null && isChecked) {
        fireServiceConfigurationRequested(ConfigurationMode.ADD_SERVICE, service);
        button.setChecked(false);
      }
    }
  }

  private void initializeServices() {
      Collection<SharingService> configuredServices = getConfiguredServices();
      switch (pickerMode) {
      case SHOW_ALL:
        initAllServices();
        break;
      case SHOW_CONFIGURED:
        initConfiguredServices();
        break;
      }
      // Example: with four services in SharingService.ALL and three configured, 4 - 3 = 1, so the
      // add button shows; in SHOW_ALL mode it is always hidden.
      boolean addButtonVisible = pickerMode == PickerMode.SHOW_CONFIGURED
          && SharingService.ALL.length - configuredServices.size() > 0;
      addButton.setVisibility(addButtonVisible ? View.VISIBLE : View.GONE);
  }

  /**
   * Builds one button per SharingService.ALL entry, checked only when the service is configured
   * and its remembered selection is true. This path does not copy the provider timestamp into
   * lastUpdated.
   */
  private void initAllServices() {
    logger.debug("{}/{}={}", new Object[] {lastUpdated, SharingServiceProvider.getLastUpdated(), SharingServiceProvider.getLastUpdated() > lastUpdated});

    if (SharingServiceProvider.getLastUpdated() > lastUpdated) {
      SharingService[] services = SharingService.ALL;
      Collection<SharingService> configuredServices = getConfiguredServices();
      serviceContainer.removeAllViews();

      SharingService service;
      ToggleButton b;
      boolean configured;
      boolean defaultSelected;
      SharingService.MediaPack mediaPack;
      Resources res = getResources();
      DisplayMetrics dm = res.getDisplayMetrics();
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(serviceButtonWidth, serviceButtonHeight);
      // The 5 dp right margin is rounded up: at density 1.5, 7.5 becomes 8 pixels.
      lp.setMargins(0, 0, (int) Math.ceil(5.0 * dm.density), 0);
      for (int i = 0; i < services.length; i++) {
        service = services[i];
        configured = isServiceConfigured(service, configuredServices);
        defaultSelected = service.getMemorizedSelection();
        
        b = new ToggleButton(this.getContext());
        b.setLayoutParams(lp);

        mediaPack = service.getMediaPack();
        b.setOnBackgroundDrawable(res.getDrawable(mediaPack.getIconOnId()));
        if (mediaPack.getIconOffId() != -1) {
          b.setOffBackgroundDrawable(res.getDrawable(mediaPack.getIconOffId()));
        }
        b.setTag(service);

        // A fully transparent text colour hides the on/off label, so only the background icons
        // show.
        b.setTextColor(0x00FFFFFF);
        // Because the listener is attached before setChecked, checking a button here already fires
        // serviceButtonCheckedChanged.
        b.setOnCheckedChangeListener(buttonCheckedChangedListener);
        b.setChecked(configured && defaultSelected);
        b.setSoundEffectsEnabled(true);
        b.setHapticFeedbackEnabled(true);

        serviceContainer.addView(b);
      }
    }
  }

  private boolean isServiceConfigured(SharingService service, Collection<SharingService> configuredServices) {
    return configuredServices.contains(service);
  }

  /**
   * Rebuilds the row from the user's configured services only, in the collection's order. It
   * records the provider timestamp, so later unforced refreshes skip the rebuild until the
   * provider changes.
   */
  private void initConfiguredServices() {
    logger.debug("{}/{}={}", new Object[] {lastUpdated, SharingServiceProvider.getLastUpdated(), SharingServiceProvider.getLastUpdated() > lastUpdated});

    if (SharingServiceProvider.getLastUpdated() > lastUpdated) {
      logger.debug("Refreshing share service list.");
      Collection<SharingService> shareServices = getConfiguredServices();
      lastUpdated = SharingServiceProvider.getLastUpdated();
      serviceContainer.removeAllViews();

      boolean defaultSelected;
      ToggleButton b;
      Resources res = getResources();
      DisplayMetrics dm = res.getDisplayMetrics();
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(serviceButtonWidth, serviceButtonHeight);
      // Rounds 5 dp to the nearest pixel: at density 1.5, 7.5 + 0.5 gives 8.
      int padding = (int) (5 * dm.density + 0.5f);
      lp.setMargins(0, 0, padding, 0);

      for (SharingService service : shareServices) {
        defaultSelected = service.getMemorizedSelection();
        b = new ToggleButton(this.getContext());
        b.setLayoutParams(lp);

        SharingService.MediaPack mediaPack = service.getMediaPack();

        b.setOnBackgroundDrawable(res.getDrawable(mediaPack.getIconOnId()));
        if (mediaPack.getIconOffId() != -1) {
          b.setOffBackgroundDrawable(res.getDrawable(mediaPack.getIconOffId()));
        }

        b.setTag(service);

        b.setTextColor(0x00FFFFFF);
        b.setOnCheckedChangeListener(buttonCheckedChangedListener);
        b.setChecked(defaultSelected);
        b.setSoundEffectsEnabled(true);
        b.setHapticFeedbackEnabled(true);

        serviceContainer.addView(b);

      }
    }
  }

  /**
   * Runs only for a logged-in user. For each configured service it stores whether that service's
   * button is currently checked, so unchecked or missing buttons store false.
   */
  public void memorize() {
    LoginManager manager = Host.getInstance().getLoginManager();
    if (manager.isLoggedIn()) {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

      SharedPreferences.Editor edit = pref.edit();
      SharingServiceProvider ssp = SharingServiceProvider.getInstance(getContext(), manager.getUser());
      Collection<SharingService> cs = ssp.getConfiguredServices();
      Collection<SharingService> selectedServices = getSelectedServices();
      for (SharingService ss : cs) {
        ss.memorize(selectedServices.contains(ss));
      }
      edit.commit();
    }

  }

  /**
   * With no user it returns an empty list, so SHOW_CONFIGURED shows no service buttons.
   */
  private Collection<SharingService> getConfiguredServices() {
    User user = Host.getInstance().getLoginManager().getUser();
    Collection<SharingService> result;
    if (user == null) {
      result = new ArrayList<SharingService>();
    } else {
      SharingServiceProvider ssp = SharingServiceProvider.getInstance(getContext().getApplicationContext(), user);
      result = ssp.getConfiguredServices();
    }
    return result;
  }

  /**
   * Saves one boolean per button, keyed by service name, together with lastUpdated and the parent
   * view state, in a single Bundle.
   */
  @Override
  protected Parcelable onSaveInstanceState() {
    Parcelable parent = super.onSaveInstanceState();
    Bundle state = new Bundle();
    int childCount = serviceContainer.getChildCount();
    ToggleButton b;
    SharingService service;
    for (int i = 0; i < childCount; i++) {
      b = (ToggleButton) serviceContainer.getChildAt(i);
      service = (SharingService) b.getTag();
      state.putBoolean(service.getServiceName(), b.isChecked());
    }
    state.putLong(PARCELABLE_LAST_ACCESSED, lastUpdated);
    state.putParcelable(PARCELABLE_PARENT, parent);
    return state;
  }

  public void setOnSelectionChangedListener(OnSelectionChangedListener onSelectionChangedListener) {
    this.onSelectionChangedListener = onSelectionChangedListener;
  }

  /**
   * Only stores the size; existing buttons keep their old size until the next rebuild.
   */
  public void setServiceButtonWidth(int serviceButtonWidth) {
    this.serviceButtonWidth = serviceButtonWidth;
  }

  public void setServiceButtonHeight(int serviceButtonHeight) {
    this.serviceButtonHeight = serviceButtonHeight;
  }

  public void setShareServicePickerListener(ShareServicePickerListener shareServicePickerListener) {
    this.shareServicePickerListener = shareServicePickerListener;
  }

  /**
   * Expects the Bundle written by onSaveInstanceState. Checked states are applied to whatever
   * buttons exist now, and a service with no saved entry becomes unchecked. Restoring lastUpdated
   * lets the next unforced refresh keep these buttons unless the provider has changed since.
   */
  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    Bundle savedState = (Bundle) state;

    int childCount = serviceContainer.getChildCount();
    ToggleButton b;
    SharingService service;
    for (int i = 0; i < childCount; i++) {
      b = (ToggleButton) serviceContainer.getChildAt(i);
      service = (SharingService) b.getTag();
      b.setChecked(savedState.getBoolean(service.getServiceName(), false));
    }
    lastUpdated = savedState.getLong(PARCELABLE_LAST_ACCESSED);
    super.onRestoreInstanceState(savedState.getParcelable(PARCELABLE_PARENT));
  }

  /**
   * Returns the tagged services of the checked buttons in their row order; the result is empty
   * when nothing is checked.
   */
  public Collection<SharingService> getSelectedServices() {
    int childCount = serviceContainer.getChildCount();
    List<SharingService> result = new ArrayList<SharingService>(childCount);
    ToggleButton b;

    for (int i = 0; i < childCount; i++) {
      b = (ToggleButton) serviceContainer.getChildAt(i);
      if (b.isChecked()) {
        result.add((SharingService) b.getTag());
      }
    }
    return result;
  }
}
