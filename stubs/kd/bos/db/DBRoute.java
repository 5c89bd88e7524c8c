package kd.bos.db;

/**
 * Stand-in for the platform's DBRoute: names the database that a statement runs on.
 */
public record DBRoute(String routeKey) {
}
