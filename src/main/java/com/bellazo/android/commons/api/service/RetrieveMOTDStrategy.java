/*
 * Fetches message-of-the-day entries with a GET to /mobilemessage. preExecute adds the last seen
 * message id and a limit to the request parameters, and parseContent turns the JSON array reply
 * into MOTDMessage objects that getMessages then returns. cacheCode returns null.
 */
package com.bellazo.android.commons.api.service;

import com.bellazo.android.commons.api.service.model.MOTDMessage;
import com.bellazo.api.service.SimpleStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetrieveMOTDStrategy extends SimpleStrategy {
    private static final long serialVersionUID = -4257290855855128091L;
    private static final Logger logger = LoggerFactory.getLogger(RetrieveMOTDStrategy.class);
    /**
     * Null until parseContent runs. After that it is an empty immutable list when there was no
     * content, or one entry per array element in reply order.
     */
    private List<MOTDMessage> messages;
    private int lastMessage;
    private int limit;

    public RetrieveMOTDStrategy(int lastMessage, int limit) {
        super();
        this.lastMessage = lastMessage;
        this.limit = limit;
    }

    @Override
    public String cacheCode() {
        // no caching for messages
        return null;
    }

    public List<MOTDMessage> getMessages() {
        return messages;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected void preExecute() {
        super.preExecute();

        // Both values are written as decimal strings into the map the API object holds, so a
        // lastMessage of 42 is sent as "42".
        Map<String, String> parameters = api.getParameters();
        parameters.put("motd_id", String.valueOf(lastMessage));
        parameters.put("limit", String.valueOf(limit));
    }

    @Override
    protected void parseContent(Object content) throws JSONException {
        if (content == null) {
            messages = Collections.emptyList();
        } else {
            // Any non-null content is cast to a JSONArray, and each element must be a JSONObject
            // or the cast throws ClassCastException.
            JSONArray messagesArray = (JSONArray) content;
            messages = new ArrayList<MOTDMessage>(messagesArray.length());

            for (int index = 0; index < messagesArray.length(); ++index) {
                JSONObject messageObject = (JSONObject) messagesArray.get(index);
                messages.add(parseMOTDMessage(messageObject));
            }
        }
    }

    @Override
    protected String getMethod() {
        return "get";
    }

    @Override
    protected String getRequestPath() {
        return "/mobilemessage";
    }

    private MOTDMessage parseMOTDMessage(JSONObject messageObject) throws JSONException {
        MOTDMessage message = new MOTDMessage();
        message.setId(messageObject.getInt("motd_id"));
        // Reply timestamps are in seconds and Date takes milliseconds, so a value of 60 becomes
        // 60000. A missing key throws JSONException here, as it does for every field read in this
        // method.
        message.setStartDate(new Date(messageObject.getLong("start_date") * 1000));

        // An end_date of 0 leaves the end date unset instead of building a Date at the epoch.
        long endDate = messageObject.getLong("end_date");
        if (endDate != 0) {
            message.setEndDate(new Date(endDate * 1000));
        }

        message.setText(messageObject.getString("message_text"));
        return message;
    }
}
