// Stand-in for the service maker's Open API client (no registry serves it): a comment on a status.
package com.sina.openapi.entity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommentOpen implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id, created_at, text, source;
    private final UserShow user;
    private final Status status;
    private final CommentOpen reply_comment;

    public CommentOpen(String id, String createdAt, String text, String source, UserShow user, Status status,
            CommentOpen replyComment) {
        this.id = id;
        this.created_at = createdAt;
        this.text = text;
        this.source = source;
        this.user = user;
        this.status = status;
        this.reply_comment = replyComment;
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

    public String getFormatSourceDesc() {
        return source == null ? "" : source.replaceAll("<[^>]*>", "");
    }

    public UserShow getUser() {
        return user;
    }

    /** The commented status. */
    public Status getStatus() {
        return status;
    }

    /** The comment this one answers, or null. */
    public CommentOpen getReply_comment() {
        return reply_comment;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CommentOpen && id.equals(((CommentOpen) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
