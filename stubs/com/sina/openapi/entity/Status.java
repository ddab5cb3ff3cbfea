// Stand-in for the service maker's Open API client (no registry serves it): a status (post).
package com.sina.openapi.entity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Status implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id, created_at, text, source, thumbnail_pic, bmiddle_pic, original_pic;
    private final UserShow user;
    private final Status retweeted_status;
    private final boolean favorited;
    private int reposts, comments;

    public Status(String id, String createdAt, String text, String source, String thumbnailPic,
            String bmiddlePic, String originalPic, UserShow user, Status retweeted, boolean favorited,
            int reposts, int comments) {
        this.id = id;
        this.created_at = createdAt;
        this.text = text;
        this.source = source;
        this.thumbnail_pic = thumbnailPic;
        this.bmiddle_pic = bmiddlePic;
        this.original_pic = originalPic;
        this.user = user;
        this.retweeted_status = retweeted;
        this.favorited = favorited;
        this.reposts = reposts;
        this.comments = comments;
    }

    public String getId() {
        return id;
    }

    /** Parses the stored "EEE MMM dd HH:mm:ss Z yyyy" text. */
    public Date getCreated_at() throws ParseException {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(created_at);
    }

    public String getText() {
        return text;
    }

    /** The client name, without any markup around it. */
    public String getFormatSourceDesc() {
        return source == null ? "" : source.replaceAll("<[^>]*>", "");
    }

    public UserShow getUser() {
        return user;
    }

    public Status getRetweeted_status() {
        return retweeted_status;
    }

    public boolean hasRetweetedStatus() {
        return retweeted_status != null;
    }

    public String getBmiddle_pic() {
        return bmiddle_pic;
    }

    public String getOriginal_pic() {
        return original_pic;
    }

    public boolean hasBmiddlePic() {
        return bmiddle_pic != null && bmiddle_pic.length() > 0;
    }

    public boolean hasRetweetedBmiddlePic() {
        return retweeted_status != null && retweeted_status.hasBmiddlePic();
    }

    public boolean hasRetweetedThumbnailPic() {
        return retweeted_status != null && retweeted_status.thumbnail_pic != null
                && retweeted_status.thumbnail_pic.length() > 0;
    }

    /** Whether the account that fetched this status has it among its favourites. */
    public boolean isFavorited() {
        return favorited;
    }

    public int getRepostCount() {
        return reposts;
    }

    public void setRepostCount(int reposts) {
        this.reposts = reposts;
    }

    public int getCommentCount() {
        return comments;
    }

    public void setCommentCount(int comments) {
        this.comments = comments;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Status && id.equals(((Status) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
