package kd.bos.db.tx;

/**
 * Stand-in for the platform's TX. The stand-in's DB commits each statement by itself, so a new
 * transaction holds nothing to commit.
 */
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
