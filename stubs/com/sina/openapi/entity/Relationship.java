// Stand-in for the service maker's Open API client (no registry serves it): the follow relation
// between a source and a target account.
package com.sina.openapi.entity;

import java.io.Serializable;

public class Relationship implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final Party source, target;

    public Relationship(String sourceId, String targetId, boolean sourceFollowsTarget, boolean targetFollowsSource) {
        this.id = sourceId + ":" + targetId;
        this.source = new Party(targetFollowsSource);
        this.target = new Party(sourceFollowsTarget);
    }

    /** isFollowed_by(): the target follows the source. */
    public Party getSource() {
        return source;
    }

    /** isFollowed_by(): the source follows the target. */
    public Party getTarget() {
        return target;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Relationship && id.equals(((Relationship) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /** One side of the relation. */
    public static class Party implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean followed_by;

        Party(boolean followedBy) {
            this.followed_by = followedBy;
        }

        public boolean isFollowed_by() {
            return followed_by;
        }
    }
}
