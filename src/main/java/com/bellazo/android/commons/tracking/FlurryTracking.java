/*
 * Wraps Flurry analytics calls in static methods that start and end sessions for Android
 * components, log named events and record page views. The start and stop methods take a
 * LifecycleTrackPolicy, either passed in directly or read from a Trackable. The policy decides
 * whether to open or close a session and whether to log a page view on start. Every event and page
 * view carries the device brand, model and build type, merged with any caller parameters. The
 * start and stop methods call initialize first, which reads the API key once. A shared counter of
 * open sessions is used only in debug log messages.
 */
package com.bellazo.android.commons.tracking;

import android.content.Context;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.settings.DeviceSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlurryTracking {
  private static final Logger logger = LoggerFactory.getLogger(FlurryTracking.class);
  private static final String PAGE_VIEW_PREFIX = "pageview_";
  
  /**
   * Set once by initialize and never cleared. The start and stop methods check it without the
   * lock, and initialize checks it again under the lock, so the key is read only once.
   */
  private static boolean initialized;
  private static String flurryApiKey;
  /**
   * Filled once in the static block. mergeParams copies it into a new map for each call, so
   * truncation and caller overrides never change these defaults.
   */
  private static Map<String, String> defaultParams = new HashMap<String, String>();
  /**
   * Goes up on each automatic session start and down on each automatic session end; it is read
   * only to build debug messages.
   */
  private static AtomicInteger sessionCount = new AtomicInteger(0);
  
  public static final String EVENT_REGISTRATION_SUCCESS = "registration_success";
  public static final String EVENT_REGISTRATION_FAILURE = "registration_failure";
  
  public static final String PARAM_BRAND = "brand";
  public static final String PARAM_MODEL = "model";
  public static final String PARAM_BUILD_TYPE = "build_type";
  

  static {
    // Brand and model are lowercased; the build type is stored exactly as Host returns it.
    defaultParams.put(PARAM_BRAND, Build.BRAND.toLowerCase());
    defaultParams.put(PARAM_MODEL, Build.MODEL.toLowerCase());
    defaultParams.put(PARAM_BUILD_TYPE, Host.getInstance().getBuildType());
  }
  
  /**
   * Synchronized so that two threads making the first call at the same time read the key and
   * enable Flurry logging only once.
   */
  protected static synchronized void initialize() {
    if(!initialized) {
      initialized = true;
      flurryApiKey = DeviceSettings.getInstance().get("flurryApiKey");

      FlurryAgent.setLogEnabled(true);
      FlurryAgent.setLogEvents(true);      
    }
  }
  
  public static void onStartEvent(Context context) {
    // Only this single-argument form needs the context itself to be Trackable; the other overloads
    // take the policy source separately.
    if(!(context instanceof Trackable)) {
      throw new IllegalArgumentException("Context must implement Trackable to use this function.");
    }

    onStartEvent(context, (Trackable)context);
  }
  
  public static void onStartEvent(Context context, Trackable trackable) {
    // getPolicy falls back to DefaultPolicy when the trackable returns null.
    onStartEvent(context, getPolicy(trackable));
  }
  
  public static void onStartEvent(Context context, LifecycleTrackPolicy policy) {
    // The key must be loaded before onStartSession reads flurryApiKey.
    if(!initialized) initialize();
    
    String activityName = context.getClass().getSimpleName();
    
    if(policy.getStartSessionAutomatically()) {
      
      if(logger.isDebugEnabled()) {
        logger.debug("Calling FlurryAgent.onStartSession: sessionCount=" + sessionCount.get() + ", context=" + activityName);
      }
      
      // start a new Flurry session
      FlurryAgent.onStartSession(context, flurryApiKey);
      sessionCount.incrementAndGet();      
    }    
    
    if(policy.getTrackPageViewOnStart()) {
      // The page name comes from the context's class, so MainActivity logs the event
      // "pageview_mainactivity".
      pageView(context);
    }
  }
  
  public static void onStopEvent(Context context) {
    if(!(context instanceof Trackable)) {
      throw new IllegalArgumentException("Context must implement Trackable to use this function.");
    }
    
    onStopEvent(context, (Trackable)context);
  }
  
  public static void onStopEvent(Context context, Trackable trackable) {
    onStopEvent(context, getPolicy(trackable));
  }
  
  public static void onStopEvent(Context context, LifecycleTrackPolicy policy) {
    if(!initialized) initialize();
 
    if(policy.getEndSessionAutomatically()) {
      if(logger.isDebugEnabled()) {
        logger.debug("Calling FlurryAgent.onStopSession: sessionCount=" + sessionCount + ", context=" + context.getClass().getSimpleName());
      }
      
      // end the Flurry session
      sessionCount.decrementAndGet();
      FlurryAgent.onEndSession(context);      
    }
  }
  
  /**
   * Logs an event.
   * 
   * @param eventName
   */
  public static void event(String eventName) {
    // A null map sends only the default parameters.
    event(eventName, null);
  }
  
  /**
   * Logs an event.
   * 
   * @param eventName
   * @param parameters
   */
  public static void event(String eventName, Map<String,String> parameters) {
    
    // merge default and passed in params
    Map<String, String> params = mergeParams(parameters);
    
    // ensure we keep params under 256 chars
    for(Map.Entry<String, String> param : params.entrySet()) {
      // Only values of keys already present are replaced, so the map's structure does not change
      // inside the loop. A 300-character value keeps its first 255 characters, and
      // StringUtils.substring returns null for a null value.
      params.put(param.getKey(), StringUtils.substring(param.getValue(), 0, 255));
    }

    debugEventCall(eventName, params, false);
    FlurryAgent.onEvent(eventName, params);
  }
  
  public static void pageView(Context context) {
    pageView(context.getClass().getSimpleName().toLowerCase());
  }
  
  public static void pageView(String pageName) {
    pageView(pageName, null);
  }
  
  /**
   * Records a page view for a given page name with optional parameters added.
   * 
   * @param pageName
   * @param parameters
   */
  public static void pageView(String pageName, Map<String,String> parameters) {
    
    if(logger.isDebugEnabled()) {
      logger.debug("Calling FlurryAgent.onEvent for page view: " + pageName);
    }
        
    // Unlike event, page view parameters are not truncated.
    Map<String, String> params = mergeParams(parameters);
    String pageViewEventName = PAGE_VIEW_PREFIX + pageName;
    
    debugEventCall(pageViewEventName, params, false);
    FlurryAgent.onEvent(pageViewEventName, mergeParams(parameters));
  }
  
  /**
   * Merges the passed in parameters with the default parameters. The passed in parameters 
   * override the default parameters. 
   * 
   * @param parameters
   * @return the merged parameters
   */
  private static Map<String, String> mergeParams(Map<String,String> parameters) {
    // The capacity is the sum of both sizes; keys that overlap make it larger than the final map
    // needs.
    int capacity = defaultParams.size() + (parameters == null ? 0 : parameters.size());
    Map<String, String> params = new HashMap<String, String>(capacity);
    params.putAll(defaultParams);
    
    if(parameters != null) {
      // Caller values replace defaults with the same key, so passing brand=custom overrides the
      // device brand.
      params.putAll(parameters);
    }

    return params;
  }
  
  private static void debugEventCall(String eventName, Map<String, String> parameters, boolean multiLog) {
    // The message is built only when debug logging is on, so normal event calls skip the string
    // work.
    if(logger.isDebugEnabled()) {
      StringBuilder builder = new StringBuilder();
      builder.append("Calling FlurryAgent.onEvent: ");
      builder.append("sessionCount=");
      builder.append(sessionCount.get());
      builder.append(", event=");
      builder.append(eventName);
      
      if(parameters != null) {
        for(Map.Entry<String, String> param : parameters.entrySet()) {
          builder.append(", ");
          builder.append(param.getKey());
          builder.append("=");
          builder.append(param.getValue());
        }
      }
     
      logger.debug(builder.toString());
    }
  }
  
  private static LifecycleTrackPolicy getPolicy(Trackable trackable) {
    LifecycleTrackPolicy policy = trackable.getLifecycleTrackPolicy();
    if(policy == null) {
      // A null policy means all three behaviors are enabled.
      policy = LifecycleTrackPolicy.DefaultPolicy;
    }
    return policy;
  }
}
