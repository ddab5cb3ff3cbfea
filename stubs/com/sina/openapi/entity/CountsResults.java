// Stand-in for the service maker's Open API client (no registry serves it): a status's counts.
package com.sina.openapi.entity;

import java.io.Serializable;

public class CountsResults implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final int comments, rt;

    public CountsResults(String id, int comments, int rt) {
        this.id = id;
        this.comments = comments;
        this.rt = rt;
    }

    public String getId() {
        return id;
    }

    public int getComments() {
        return comments;
    }

    /** Number of reposts. */
    public int getRt() {
        return rt;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CountsResults && id.equals(((CountsResults) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
