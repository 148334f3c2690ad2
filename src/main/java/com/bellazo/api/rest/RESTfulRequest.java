package com.bellazo.api.rest;

import com.bellazo.api.core.IFileUploadProgressEventListener;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Describes one REST call for {@link RESTfulOAuthClient}: method, host, path, parameters and an
 * optional file or stream upload.
 */
public class RESTfulRequest {

    /**
     * HTTP methods the API uses.
     */
    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * The API host, used when no subdomain is given and for signing.
     */
    public static final String BASE_DOMAIN = "api.bellazo.com";

    private boolean followRedirects;
    private Method method = Method.GET;
    private Map<String, String> parameters = new HashMap<String, String>();
    /**
     * Host name of the API server, optionally with a port ("host:port").
     */
    private String subdomain;
    private boolean ssl;
    private String requestPath;
    /**
     * Response format sent as the "format" parameter; null sends none.
     */
    private String format;
    private boolean multipart;
    private File uploadFile;
    private InputStream uploadStream;
    private String uploadFileName;
    private Integer uploadFileSize;
    private Collection<IFileUploadProgressEventListener> listenerList = new Vector<IFileUploadProgressEventListener>();

    public boolean shouldFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    /**
     * The parameters to send, with the format added when one is set. The map given to
     * setParameters is not changed.
     */
    public Map<String, String> getParameters() {
        Map<String, String> result = new HashMap<String, String>();
        if (parameters != null) {
            result.putAll(parameters);
        }
        if (format != null) {
            result.put("format", format);
        }
        return result;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * scheme://subdomain + path, e.g. "http://api.bellazo.com/user/bob"; https only when ssl is
     * set. A missing subdomain falls back to the API host.
     */
    public String getRequestUrl() {
        return getScheme() + "://" + getHost() + requestPath;
    }

    /**
     * The same URL on the API host, keeping the subdomain's port if it has one. This is the URL
     * that is signed.
     */
    public String getBaseDomainRequestUrl() {
        String host = getHost();
        int colon = host.lastIndexOf(':');
        String port = colon == -1 ? "" : host.substring(colon);
        return getScheme() + "://" + BASE_DOMAIN + port + requestPath;
    }

    private String getScheme() {
        return ssl ? "https" : "http";
    }

    private String getHost() {
        return subdomain == null || subdomain.length() == 0 ? BASE_DOMAIN : subdomain;
    }

    public boolean isMultipart() {
        return multipart;
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    /**
     * True when a file or a stream is to be uploaded.
     */
    public boolean isFileUpload() {
        return uploadFile != null || uploadStream != null;
    }

    public File getUploadFile() {
        return uploadFile;
    }

    /**
     * Also sets the upload name and size from the file.
     */
    public void setUploadFile(File uploadFile) {
        this.uploadFile = uploadFile;
        this.uploadFileName = uploadFile.getName();
        this.uploadFileSize = Integer.valueOf((int) uploadFile.length());
    }

    public InputStream getUploadStream() {
        return uploadStream;
    }

    public void setUploadStream(InputStream uploadStream, Integer uploadFileSize, String uploadFileName) {
        this.uploadStream = uploadStream;
        this.uploadFileSize = uploadFileSize;
        this.uploadFileName = uploadFileName;
    }

    public String getUploadFileName() {
        return uploadFileName;
    }

    public Integer getUploadFileSize() {
        return uploadFileSize;
    }

    /**
     * Never null; empty unless listeners were set.
     */
    public Collection<IFileUploadProgressEventListener> getListenerList() {
        return listenerList;
    }

    public void setListenerList(Vector<IFileUploadProgressEventListener> listenerList) {
        this.listenerList = listenerList;
    }
}
