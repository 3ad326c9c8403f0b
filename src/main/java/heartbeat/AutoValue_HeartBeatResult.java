/*
 * Immutable value implementation of HeartBeatResult. The constructor rejects null for either
 * field, and equals, hashCode and toString all use the same two fields, so equal objects hash
 * alike.
 */
package heartbeat;

import java.util.List;

final class AutoValue_HeartBeatResult extends HeartBeatResult {

    private final String userAgent;
    private final List<String> usedDates;

    /**
     * userAgent is checked first, so when both arguments are null the message names userAgent. The
     * list is stored by reference, so later changes to it show through the getters and equality.
     */
    AutoValue_HeartBeatResult(String userAgent, List<String> usedDates) {
        if (userAgent != null) {
            this.userAgent = userAgent;
            if (usedDates != null) {
                this.usedDates = usedDates;
            } else {
                throw new NullPointerException("Null usedDates");
            }
        } else {
            throw new NullPointerException("Null userAgent");
        }
    }

    @Override
    public List<String> getUsedDates() {
        return this.usedDates;
    }

    @Override
    public String getUserAgent() {
        return this.userAgent;
    }

    public boolean equals(Object obj) {
        boolean result;
        if (obj == this) {
            return true;
        } else if (obj instanceof HeartBeatResult) {
            HeartBeatResult other = (HeartBeatResult) obj;
            result =
                    this.userAgent.equals(other.getUserAgent()) && this.usedDates.equals(other.getUsedDates());
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Multiplication binds tighter than ^, so this is (1000003 * (1000003 ^ userAgentHash)) ^
        // usedDatesHash.
        return (1000003 * (1000003 * 1 ^ this.userAgent.hashCode()) ^ this.usedDates.hashCode());
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("HeartBeatResult{userAgent=");
        builder.append(this.userAgent);
        builder.append(", usedDates=");
        builder.append(this.usedDates);
        builder.append("}");
        return builder.toString();
    }

}
