/*
 * Unchecked exception with no message; its type alone signals geolocation emulation.
 */
package ua.renlalix.framework.api;

public class GeolocationEmulationException extends RuntimeException {
}
