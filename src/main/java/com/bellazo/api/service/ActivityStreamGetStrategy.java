/*
 * Fetches a user's activity stream. preExecute turns the filter fields into request parameters,
 * and after the call parseContent fills the activity list, count, start and next from the JSON
 * content. Filters left null, none or not_applicable are not sent, while limit is always sent.
 * cacheCode builds its key from the same fields under the same conditions, so two strategies that
 * send the same parameters get the same key.
 */
package com.bellazo.api.service;

import com.bellazo.api.service.model.Activity;
import com.bellazo.api.service.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityStreamGetStrategy extends SecureStrategy {
    private static final Logger logger = LoggerFactory.getLogger(ActivityStreamGetStrategy.class);
    private static final long serialVersionUID = 2922054120046921632L;

    public static final int LIMIT_DEFAULT = 10;

    /**
     * With not_applicable no view parameter is sent; the other constants are sent by their names.
     */
    public enum View {
        not_applicable, following, profile
    };

    /**
     * With none no filter parameter is sent; app and scid are sent by name as the filter value.
     */
    public enum ProductFilter {
        none, app, scid
    };

    /**
     * An empty list after null content; otherwise only the entries that Activity.fromJson
     * recognized, in response order.
     */
    private List<Activity> activities;
    private String start;
    private int count;
    /**
     * Cursor for the next page; an empty string from the response is stored as null, so null means
     * none was given.
     */
    private String next;
    /**
     * Sent as the begin parameter when not null.
     */
    private String offset;
    /**
     * The one-argument constructor leaves this at 0, and preExecute sends that 0 as it is.
     */
    private int limit;
    private ProductFilter productFilter;
    private View view;
    private String excludeFile;
    private Activity.Type activityTypeFilter;
    private Activity.Verb activityVerbFilter;

    public ActivityStreamGetStrategy(User user) {
        super(user);
    }

    public ActivityStreamGetStrategy(User user, ProductFilter productFilter, View view, String excludeFile, String offset, int limit) {
        super(user);
        this.productFilter = productFilter;
        this.view = view;
        this.excludeFile = excludeFile;
        this.offset = offset;
        this.limit = limit;
    }

    /**
     * Adds type and verb filters to the six-argument form; either may be null to leave that
     * parameter out.
     */
    public ActivityStreamGetStrategy(User user, ProductFilter productFilter, View view, String excludeFile, String offset, int limit, Activity.Type activityTypeFilter, Activity.Verb activityVerbFilter) {
        this(user, productFilter, view, excludeFile, offset, limit);
        this.activityTypeFilter = activityTypeFilter;
        this.activityVerbFilter = activityVerbFilter;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected String getMethod() {
        return "get";
    }

    @Override
    protected String getRequestPath() {
        return "/user/" + user.getUsername() + "/activity";
    }

    @Override
    protected void parseContent(Object contentObject) throws JSONException {
        // Null content gives an immutable empty list, while count, start and next keep whatever
        // values they already held.
        if (contentObject == null) {
            activities = Collections.emptyList();
        } else {
            JSONObject content = (JSONObject) contentObject;
            activities = new ArrayList<Activity>();

            count = content.getInt("count");
            // When count is 0, start, next and the activities array are not read, so the response
            // may leave them out.
            if (count > 0) {
                start = content.getString("start");
                // optString yields an empty string when next is absent; that empty string is
                // turned into null below.
                next = content.optString("next");
                JSONArray contentArray = content.getJSONArray("activities");
                Activity activity;
                boolean isInfoEnabled = logger.isInfoEnabled();
                for (int i = 0; i < contentArray.length(); i++) {
                    JSONObject activityObj = contentArray.getJSONObject(i);
                    activity = Activity.fromJson(activityObj, user);
                    // Entries of a type that fromJson does not know are skipped and logged at info
                    // level. So the list can be shorter than the JSON array: 10 entries with 2
                    // unknown give 8.
                    if (activity == null) {
                        if (isInfoEnabled) {
                            logger.info("Activity " + i + ": Unrecognized type (" + activityObj.optString("type") + ")");
                        }
                    } else {
                        activities.add(activity);
                    }
                }
            }
            if (next != null && next.length() == 0) {
                next = null;
            }
        }
    }

    @Override
    protected void preExecute() {
        // The parent step runs first; the filters are then added to the same parameter map taken
        // from api.
        super.preExecute();
        Map<String, String> parameters = api.getParameters();
        if (offset != null) {
            parameters.put("begin", offset);
        }
        if (productFilter != null && productFilter != ProductFilter.none) {
            parameters.put("filter", productFilter.toString());
        }
        if (view != null && view != View.not_applicable) {
            parameters.put("view", view.toString());
        }
        if (!StringUtils.isEmpty(excludeFile)) {
            parameters.put("excludefile", excludeFile);
        }
        if (activityTypeFilter != null) {
            parameters.put("type", activityTypeFilter.toString());
        }
        if (activityVerbFilter != null) {
            parameters.put("verb", activityVerbFilter.toString());
        }
        // Always sent, so a limit of 0 goes out as "0".
        parameters.put("limit", String.valueOf(limit));
    }

    @Override
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        // With the identity hash turned off, the built string depends only on the appended values
        // and not on which object built it.
        stringStyle.setUseIdentityHashCode(false);
        // view and excludeFile are appended only when they are sent as parameters, as in preExecute.
        ToStringBuilder tsb = new ToStringBuilder(this, stringStyle);
        tsb.append(user.getUsername());
        tsb.append(offset);
        tsb.append(limit);
        if (view != null && view != View.not_applicable) {
            tsb.append(view);
        }
        if (!StringUtils.isEmpty(excludeFile)) {
            tsb.append(excludeFile);
        }
        if (productFilter != null && productFilter != ProductFilter.none) {
            tsb.append(productFilter);
        }
        if (activityTypeFilter != null) {
            tsb.append(activityTypeFilter);
        }
        if (activityVerbFilter != null) {
            tsb.append(activityVerbFilter);
        }
        // The joined field string is passed to md5 to give the key.
        return md5(tsb.toString());
    }

    public int getCount() {
        return count;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public ProductFilter getProductFilter() {
        return productFilter;
    }

    public void setProductFilter(ProductFilter productFilter) {
        this.productFilter = productFilter;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Activity.Type getActivityTypeFilter() {
        return activityTypeFilter;
    }

    public void setActivityTypeFilter(Activity.Type activityTypeFilter) {
        this.activityTypeFilter = activityTypeFilter;
    }

    public Activity.Verb getActivityVerbFilter() {
        return activityVerbFilter;
    }

    public void setActivityVerbFilter(Activity.Verb activityVerbFilter) {
        this.activityVerbFilter = activityVerbFilter;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }
}
