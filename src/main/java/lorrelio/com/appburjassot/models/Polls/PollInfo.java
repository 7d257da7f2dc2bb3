package lorrelio.com.appburjassot.models.Polls;

/**
 * Answer of the active poll service: whether a poll is active now, as {"active":true}; the poll
 * itself is then rendered from IPolls.endpoint.
 */
public class PollInfo {
    /**
     * False when the answer omits "active", since a boolean field defaults to false.
     */
    private boolean active;

    public boolean isActive() {
        return active;
    }
}
