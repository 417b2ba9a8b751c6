/*
 * Unchecked exception with no message; its type alone signals disabled geolocation.
 */
package ua.renlalix.framework.api;

public class GeolocationDisabledException extends RuntimeException {
}
