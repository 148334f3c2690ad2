/*
 * Holds the intent extra keys and request codes shared by activities in this package. The request
 * codes are grouped in blocks of ten per calling activity. ShareActivity passes its snap id
 * through EXTRA_SNAP_ID.
 */
package com.bellazo.android.snapbucket.activity;

/**
 * Constants that need to be shared among activities.
 */
public interface SharedConstants {
    interface RequestCodes {
        // BaseSnapbucketDelegate / Activity codes
        public static final short BaseSnapbucketDelegate_SelectPicture = 1;

        public static final short ComposeComment_Comment = 10;
        public static final short ComposeComment_Share = 11;

        public static final short FriendPicker = 20;
        public static final short FindAndFollow = 30;
    }

    public static final String EXTRA_SOURCE = "source";

    public static final String EXTRA_FLAG_FLIP_ANIMATION = "flip_animation";

    /**
     * ShareActivity reads this with a default of 0, so only positive ids select a snap.
     */
    public static final String EXTRA_SNAP_ID = "snap_id";

}
