/*
 * Supplies an empty map of service-to-implementation defaults, so a ServiceFactory given this map
 * builds each service class itself.
 */
package app.registry;

import java.util.Collections;
import java.util.Map;

final class RegistryDefaults {

    /**
     * The implementations that stand for service classes; this program names none.
     */
    static Map<Class<?>, Class<?>> get() {
        return Collections.emptyMap();
    }

    private RegistryDefaults() {
    }
}
