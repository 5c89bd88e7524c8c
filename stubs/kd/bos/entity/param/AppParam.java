package kd.bos.entity.param;

/**
 * Stand-in for the platform's AppParam: which app parameters to read.
 */
public record AppParam(String appId, String viewType, long orgId, long actBookId) {
}
