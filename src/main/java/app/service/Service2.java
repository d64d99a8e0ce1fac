package app.service;

/**
 * A service that ServiceRegistry hands out.
 */
public interface Service2 {
}
