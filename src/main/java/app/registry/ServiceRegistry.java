/*
 * Resolves services through one ServiceFactory, built from RegistryDefaults when the class loads.
 */
package app.registry;

import app.service.Service2;
import app.service.ServiceFactory;

public abstract class ServiceRegistry {

    final private static ServiceFactory factory = new ServiceFactory(RegistryDefaults.get());

    public static Service2 lookup(Class<?> serviceClass) {
        return factory.create(serviceClass);
    }
}
