package com.calsavex.android.guoxue.utils;

import android.text.TextUtils;

/**
 * Media ids of the music catalog. A group id is a path of categories joined with '/', e.g.
 * "__BY_GENRE__/蒙学"; a track id adds '|' and the music id, e.g. "__BY_GENRE__/蒙学|7". So the
 * parent of a track id is the id of the group row it was listed under.
 */
public class MediaIDHelper {
    public static final String MEDIA_ID_ROOT = "__ROOT__";
    public static final String MEDIA_ID_MUSICS_BY_GENRE = "__BY_GENRE__";
    public static final String MEDIA_ID_MUSICS_BY_ALBUM = "__BY_ALBUM__";
    public static final String MEDIA_ID_MUSICS_BY_RECENTLY = "__BY_RECENTLY__";
    public static final String MEDIA_ID_COLLECT_ITEM = "_BY_COLLECT_ITEM";
    public static final String MEDIA_ID_COLLECT_ALBUM = "_BY_COLLECT_ALBUM";

    private static final char CATEGORY_SEPARATOR = '/';
    private static final char LEAF_SEPARATOR = '|';

    /**
     * Joins the categories with '/' and, when musicID is not null, adds '|' and the music id.
     * Categories must not contain either separator.
     */
    public static String createMediaID(String musicID, String... categories) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].indexOf(CATEGORY_SEPARATOR) >= 0 || categories[i].indexOf(LEAF_SEPARATOR) >= 0) {
                throw new IllegalArgumentException("Invalid category: " + categories[i]);
            }
            if (i > 0) {
                sb.append(CATEGORY_SEPARATOR);
            }
            sb.append(categories[i]);
        }
        if (musicID != null) {
            sb.append(LEAF_SEPARATOR).append(musicID);
        }
        return sb.toString();
    }

    /**
     * The music id of a track id, or null for a group id.
     */
    public static String extractMusicIDFromMediaID(String mediaID) {
        if (mediaID == null) {
            return null;
        }
        int pos = mediaID.indexOf(LEAF_SEPARATOR);
        if (pos >= 0) {
            return mediaID.substring(pos + 1);
        }
        return null;
    }

    /**
     * The categories of a media id, without its music id: "__BY_GENRE__/蒙学|7" gives
     * ["__BY_GENRE__", "蒙学"].
     */
    public static String[] getHierarchy(String mediaID) {
        int pos = mediaID.indexOf(LEAF_SEPARATOR);
        if (pos >= 0) {
            mediaID = mediaID.substring(0, pos);
        }
        return TextUtils.split(mediaID, String.valueOf(CATEGORY_SEPARATOR));
    }

    /**
     * Track id to its group id, group id to its category, category to "__ROOT__". Null for null
     * and for the root itself.
     */
    public static String getParentMediaID(String mediaID) {
        if (mediaID == null || MEDIA_ID_ROOT.equals(mediaID)) {
            return null;
        }
        int pos = mediaID.indexOf(LEAF_SEPARATOR);
        if (pos >= 0) {
            return mediaID.substring(0, pos);
        }
        pos = mediaID.lastIndexOf(CATEGORY_SEPARATOR);
        if (pos >= 0) {
            return mediaID.substring(0, pos);
        }
        return MEDIA_ID_ROOT;
    }
}
