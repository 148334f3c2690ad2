/*
 * Shares one Iby package by sending an HTTP GET to a configured contest URL, with the competition
 * id, username, title, media URL and a derived thumbnail URL as query parameters. The JSON reply
 * decides success. Because the whole group shares one request, any message or exception is copied
 * onto every service in the group. getIbyShareCallables builds at most one such callable from the
 * IBEATYOU-mechanism services.
 */
package com.bellazo.android.commons.task.share;

import android.net.Uri;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.android.commons.share.SharingMechanism;
import com.bellazo.android.commons.share.SharingService;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareIbyCallable extends ShareCallable {

    private static final Logger logger = LoggerFactory.getLogger(ShareIbyCallable.class);

    private String ibyUrl;

    /**
     * Callable for calling out to the IBeatYou services
     */
    public ShareIbyCallable(ShareIbyPackage sharePackage, Set<SharingService> ibyServices) {
        super(sharePackage);
        super.sharingServices = ibyServices;
        // Read once at construction; call() checks it for null before building the request.
        this.ibyUrl = Host.getString(R.string.iby_contest_url);
    }

    @Override
    public Boolean call() throws Exception {
        Boolean b;
        if (ibyUrl == null) {
            setMessages("No I Beat You URL found in R.string.IBEATYOU_CONTEST_URL resources.");
            b = false;
        } else {
            // buildIbyUri casts the package to ShareIbyPackage, which the constructor's parameter
            // type guarantees.
            Uri ibyUriWParams = buildIbyUri();
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(ibyUriWParams.toString());
            HttpContext context = new BasicHttpContext();
            HttpResponse response = null;
            try {
                response = client.execute(get, context);
                b = checkResponse(response);
            } catch (IOException e) {
                setExceptions(e);
                return false;
            } finally {
                // The client is shut down in finally whether execute succeeded or threw, and only
                // after checkResponse has consumed the entity.
                client.getConnectionManager().shutdown();
            }
        }
        return b;
    }

    /**
     * Success is the reply's "success" field, which defaults to false when absent or not a
     * boolean. Only on success is the "entryURL" value, or null, stored as every service's
     * message. A body that cannot be read or parsed as a JSON object records that exception and
     * returns false.
     */
    private boolean checkResponse(HttpResponse response) {
        JSONObject json;
        try {
            json = new JSONObject(EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            setExceptions(e);
            return false;
        }
        boolean optBoolean = json.optBoolean("success");
        if (optBoolean) {
            setMessages(json.optString("entryURL", null));
        }
        return optBoolean;
    }

    private void setExceptions(Exception e) {
        for (SharingService ibyService : sharingServices) {
            exceptions.put(ibyService, e);
        }
        setMessages(e.getMessage());
    }

    private void setMessages(String message) {
        for (SharingService ibyService : sharingServices) {
            messages.put(ibyService, message);
        }
    }

    /**
     * The thumbnail URL inserts "th_" after the last slash, so "a/b/pic.jpg" becomes
     * "a/b/th_pic.jpg". With no slash, or a slash as the final character, the direct URL is reused
     * unchanged.
     */
    public Uri buildIbyUri() {
        ShareIbyPackage sip = (ShareIbyPackage) getSharePackage();
        Uri.Builder builder = Uri.parse(ibyUrl).buildUpon();
        String directUrl = sip.getMedia().getDirectFileAccessUrl();
        
        int lastSlash = directUrl.lastIndexOf('/');
        String thumbUrl;
        if (lastSlash > -1 && lastSlash < (directUrl.length() - 1)) {
            thumbUrl = directUrl.substring(0, lastSlash) + "/th_" + directUrl.substring(lastSlash + 1);
        } else {
            thumbUrl = directUrl;
        }
        
        
        builder.appendQueryParameter("compId", sip.getCompId());
        builder.appendQueryParameter("username", sip.getUser().getUsername());
        builder.appendQueryParameter("title", sip.getTitle());
        builder.appendQueryParameter("mediaPath", directUrl);
        builder.appendQueryParameter("thumbPath", thumbUrl);
        return builder.build();
    }

    public static Set<ShareCallable> getIbyShareCallables(ShareIbyPackage sip, Collection<SharingService> sharingServices) {
        Set<ShareCallable> callables = new HashSet<ShareCallable>(1);
        Set<SharingService> ibyServices = getServicesForMechanism(sharingServices, SharingMechanism.IBEATYOU);
        if (!ibyServices.isEmpty()) {
            callables.add(new ShareIbyCallable(sip, ibyServices));
        }
        return callables;
    }
}
