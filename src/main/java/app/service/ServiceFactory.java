/*
 * Builds services by reflection. The defaults map can point a service class at an implementation
 * class, and a class with no entry stands for itself. Each call makes a fresh instance through the
 * no-argument constructor.
 */
package app.service;

import java.util.Map;

public class ServiceFactory {

    /**
     * Service class to the implementation class that stands for it.
     */
    private final Map<Class<?>, Class<?>> defaults;

    public ServiceFactory(Map<Class<?>, Class<?>> defaults) {
        this.defaults = defaults;
    }

    /**
     * A new instance of the implementation named for serviceClass, or of serviceClass itself.
     */
    public Service2 create(Class<?> serviceClass) {
        // A class with no entry maps to itself, so create(Clock.class) builds a Clock.
        final Class<?> implementation = defaults.getOrDefault(serviceClass, serviceClass);
        try {
            // A missing or unreachable constructor, or one that throws, surfaces as the
            // IllegalArgumentException below.
            return (Service2) implementation.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create service " + implementation.getName(), e);
        }
    }
}
