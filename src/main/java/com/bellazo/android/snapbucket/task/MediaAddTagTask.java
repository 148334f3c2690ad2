/*
 * Wraps the shared tag-adding task: the app's Tag objects are converted to API tags for the
 * parent, while the originals and an image type are kept so callers can read them back afterwards.
 */
package com.bellazo.android.snapbucket.task;

import com.bellazo.android.snapbucket.db.Tag;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;

import java.util.Collection;

public class MediaAddTagTask extends com.bellazo.android.commons.task.MediaAddTagTask {

    private Tag.ImageType imageType;

    private Collection<Tag> snapbucketTags;

    public MediaAddTagTask(User user, Media media, Collection<Tag> tags, Tag.ImageType imageType) {
        super(user, media, Tag.asAPITags(tags));
        this.imageType = imageType;

        // The caller's collection is stored as passed, not copied here.
        snapbucketTags = tags;
    }

    public Tag.ImageType getImageType() {
        return imageType;
    }

    public Collection<Tag> getSnapbucketTags() {
        return snapbucketTags;
    }
}
