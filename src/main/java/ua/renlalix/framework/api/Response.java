package ua.renlalix.framework.api;

/**
 * Marker for every decoded answer.
 */
public interface Response {
}
