// Stand-in for the service maker's Open API client (no registry serves it): a private message.
package com.sina.openapi.entity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageOpen implements Serializable, Comparable<MessageOpen> {

    private static final long serialVersionUID = 1L;

    private final String id, created_at, text;
    private final UserShow sender;

    public MessageOpen(String id, String createdAt, String text, UserShow sender) {
        this.id = id;
        this.created_at = createdAt;
        this.text = text;
        this.sender = sender;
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

    public UserShow getSender() {
        return sender;
    }

    /** Oldest first: ids grow with time and all have one length. */
    @Override
    public int compareTo(MessageOpen o) {
        return id.compareTo(o.id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageOpen && id.equals(((MessageOpen) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
