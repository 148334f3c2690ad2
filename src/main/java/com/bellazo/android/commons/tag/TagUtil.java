package com.bellazo.android.commons.tag;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.bellazo.android.commons.Host;
import com.bellazo.android.commons.R;
import com.bellazo.api.service.model.Tag;
import com.bellazo.api.service.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utilities for working with media and album tags.
 */
public class TagUtil {
    /**
     * Search through the tags for a where tag and return it if there is one,
     * otherwise null.
     * 
     * @param tags
     * @return
     */
    public static Tag findWhereTag(Collection<? extends Tag> tags) {
        Tag whereTag = null;
        // The first WHERE tag wins. An empty collection gives null, and a null element throws.
        for (Tag tag : tags) {
            if (tag.getType() == Tag.Type.WHERE) {
                whereTag = tag;
                break;
            }
        }
        return whereTag;
    }

    /**
     * Find the user tags, separating the tag of the given user from the other
     * who tags.
     * 
     * @param user if null will still work.
     * @param tags
     * @return
     */
    public static WhoResults findWhoTags(User user, Collection<? extends Tag> tags) {
        Tag userTag = null;
        List<Tag> whoTags = new ArrayList<Tag>(tags.size());
        String username = (user == null) ? null : user.getUsername();

        for (Tag tag : tags) {
            // Tags whose type is not a user tag go into neither result.
            if (tag.getType().isUserTag()) {
                // user tag - the name is stored in the url
                if (tag.getUrl() != null && tag.getUrl().equals(username)) {
                    userTag = tag;
                } else {
                    whoTags.add(tag);
                }
            }
        }

        return new WhoResults(userTag, whoTags);
    }

    /**
     * Build the comma separated list of where or who tags.
     * 
     * @param tags
     * @return
     */
    public static String buildTagString(List<Tag> tags) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tags.size(); i++) {
            // Tags are joined with ", ", for example "a" and "b" give "a, b". An empty list gives
            // "".
            if (i > 0) {
                sb.append(", ");
            }
            Tag tag = tags.get(i);
            sb.append(tag.getText());
        }
        return sb.toString();
    }

    /**
     * Build a linkified string of tags. Tags without a URL link to the
     * default site URL.
     * 
     * @param tags
     * @return
     */
    public static SpannableStringBuilder buildTagLinks(List<Tag> tags) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        int spanStart = 0;

        for (int i = 0; i < tags.size(); i++) {
            if (i > 0) {
                sb.append(", ");
                // spanStart always equals the builder length before the text is appended, so it
                // advances by 2 for the separator.
                spanStart += 2;
            }
            Tag tag = tags.get(i);

            String text = tag.getText();
            // Tags without a URL link to the pb_url string resource.
            String u = (tag.getUrl() == null) ? Host.getString(R.string.pb_url) : tag.getUrl();
            sb.append(text);

            // Each span covers only the tag text. For "cat" and "dog" the spans are 0-3 and 5-8,
            // leaving ", " unlinked.
            sb.setSpan(new URLSpan(u), spanStart, spanStart + text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanStart += text.length();
        }

        return sb;
    }

    /**
     * Who tag search results.
     */
    public static class WhoResults {
        private Tag userTag;
        private List<Tag> otherWhoTags;

        public WhoResults(Tag userTag, List<Tag> otherWhoTags) {
            this.userTag = userTag;
            this.otherWhoTags = otherWhoTags;
        }

        public Tag getUserTag() {
            return userTag;
        }

        public List<Tag> getOtherWhoTags() {
            return otherWhoTags;
        }
    }
}
