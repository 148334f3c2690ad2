/*
 * Retrieves a category and its sub-categories with an unsigned GET to /findstuff/<name>/category,
 * and builds a list of Category objects. executeInternal stores the response, and deserializeJSON
 * then replaces the categories list from content.category. constructCategoryList accepts either an
 * array, which gives a flat list, or a single object, whose sub_categories are read by a recursive
 * call. In both cases a category is flagged as having videos when an "alternates" entry of type
 * "videos" starts with a count above zero.
 */
package com.bellazo.api.service;

import com.bellazo.api.core.HTTPResponseCode;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.SerializationException;
import com.bellazo.api.service.model.Category;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Photobucket API call to retrieve a category on the findstuff API.
 * 
 * 
 */
public class FindStuffCategoryStrategy extends Strategy implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(FindStuffCategoryStrategy.class);

    /**
     * the category that should be retrieved
     */
    private String categoryName = new String("-");

    /**
     * the list of sub-categories.
     * 
     */
    private List<Category> categories = new ArrayList<Category>();

    public void deserializeJSON() throws SerializationException, APIException {
        JSONObject json;
        try {
            JSONObject content;
            if (this.response.getResponseCode() == HTTPResponseCode.SUCCESS.getCode()) {
                // successful response
                json = new JSONObject(this.response.getResponseString());
                content = json.getJSONObject("content");
                // The shape of the category node decides the handling: an array becomes several
                // entries, and an object becomes one entry with sub-categories.
                this.categories = constructCategoryList(content.get("category"));
            } else {
                // error response
                json = new JSONObject(this.response.getResponseString());
                int responseCode = json.getInt("code");
                String message = json.getString("message");
                if (message == null) {
                    message = "server error";
                }
                throw new APIException(message, this.response.getResponseCode(), responseCode);
            }
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            throw new SerializationException(e.getMessage(), e);
        }
    }

    /* do nothing */
    @Override
    public void deserializeXML() throws SerializationException, APIException {
    }

    /**
     * Construct a list of categories from json response
     * 
     * @param categoryNode
     *            JSONNode of category from json response
     * @return list of categorys
     * @throws JSONException
     * 
     */
    private List<Category> constructCategoryList(Object categoryNode) throws JSONException {
        ArrayList<Category> categoryList = new ArrayList<Category>();
        // In an array entry, search_term is optional and sub_categories are not read.
        if (categoryNode instanceof JSONArray) {
            JSONArray array = (JSONArray) categoryNode;

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                Category category = new Category();
                category.setDescription(obj.getString("description"));
                category.setName(obj.getString("category_name"));
                category.setThumbUrl(obj.getString("thumb_url"));
                category.setUrl(obj.getString("url"));

                if (obj.has("search_term")) {
                    category.setTerm(obj.getString("search_term"));
                }

                if (obj.has("alternates")) {
                    JSONArray alternatesArr = obj.getJSONArray("alternates");
                    for (int j = 0; j < alternatesArr.length(); j++) {
                        JSONObject alternatesItem = alternatesArr.getJSONObject(j);
                        if (alternatesItem.has("type") && (alternatesItem.getString("type")).equals("videos")) {
                            // The count is the text before "video" with commas removed: "1,234
                            // videos" → indexOf gives 6 → "1,234 " → "1234" → 1234 > 0, so the
                            // flag is set. "0 videos" leaves it unset.
                            int index = alternatesItem.getString("text").indexOf("video");
                            String videoNumber = alternatesItem.getString("text").substring(0, index).replace(",", "")
                                    .trim();
                            if (Integer.valueOf(videoNumber) > 0) {
                                category.setHasVideos(true);
                            }
                        }
                    }
                }
                categoryList.add(category);
            }

        } else if (categoryNode instanceof JSONObject) {

            // A single object must have search_term, unlike entries in the array branch.
            Category category = new Category();
            JSONObject categoryObj = (JSONObject) categoryNode;
            category.setDescription(categoryObj.getString("description"));
            category.setName(categoryObj.getString("category_name"));
            category.setTerm(categoryObj.getString("search_term"));
            category.setThumbUrl(categoryObj.getString("thumb_url"));
            category.setUrl(categoryObj.getString("url"));
            if (categoryObj.has("alternates")) {
                JSONArray alternatesArr = categoryObj.getJSONArray("alternates");
                for (int j = 0; j < alternatesArr.length(); j++) {
                    JSONObject alternatesItem = alternatesArr.getJSONObject(j);
                    if (alternatesItem.has("type") && (alternatesItem.getString("type")).equals("videos")) {
                        int index = alternatesItem.getString("text").indexOf("video");
                        String videoNumber = alternatesItem.getString("text").substring(0, index).replace(",", "")
                                .trim();
                        if (Integer.valueOf(videoNumber) > 0) {
                            category.setHasVideos(true);
                        }
                    }
                }
            }

            // sub_categories must be an array, so nested entries go through the array branch and
            // their own sub_categories are not read.
            if (((JSONObject) categoryNode).has("sub_categories")) {
                category.setCategories(constructCategoryList(((JSONObject) categoryNode).getJSONArray("sub_categories")));
            }
            categoryList.add(category);
        }

        // A node that is neither an array nor an object gives an empty list.
        return categoryList;
    }

    @Override
    protected void executeInternal() throws Exception {
        // No subdomain or OAuth tokens are set; the name is encoded, so "cute cats" becomes
        // "/findstuff/cute+cats/category".
        this.api.setRequestPath("/findstuff/" + URLEncoder.encode(getCategoryName(), "UTF-8") + "/category");
        this.api.setMethod("get");
        this.response = this.api.execute();
    }

    /**
     * @return the categoryName
     */
    public String getCategoryName() {
        return this.categoryName;
    }

    /**
     * @param categoryName
     *            the categoryName to set
     */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * 
     * @return the categories
     */
    public List<Category> getCategories() {
        return this.categories;
    }

    @Override
    public int hashCode() {
        // categories is part of the hash, so the value changes after deserialization.
        return new HashCodeBuilder(51, 13).append(this.categoryName).append(this.categories).toHashCode();
    }

    /**
     * Generate a cache code for this object
     * 
     * @return an MD5 string representing this object
     */
    public String cacheCode() {
        StandardToStringStyle stringStyle = new StandardToStringStyle();
        stringStyle.setUseIdentityHashCode(false);

        ToStringBuilder builder = new ToStringBuilder(this, stringStyle);
        // Only the category name is used, so every instance with the same name shares a cache
        // code, whatever its results.
        builder.append(this.categoryName);

        return md5(builder.toString());
    }
}
