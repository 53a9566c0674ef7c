/*
 * Request carrying a single update channel string, with equality and hashing based on that channel
 * alone.
 */
package com.amazon.ihm.fence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class CheckAppVersionInput {

    private final String updateChannel;

    @JsonCreator
    public CheckAppVersionInput(String updateChannel) {
        this.updateChannel = updateChannel;
    }

    public String getUpdateChannel() {
        return updateChannel;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("updateChannel", getUpdateChannel())
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, and since the class is not final, a subclass instance with
        // the same channel compares equal.
        if (!(o instanceof CheckAppVersionInput)) {
            return false;
        }
        CheckAppVersionInput that = (CheckAppVersionInput) o;
        // Two inputs with null channels are equal, because Objects.equal treats two nulls as
        // equal; this matches Objects.hashCode of null.
        return Objects.equal(this.updateChannel, that.updateChannel);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(updateChannel);
    }
}
