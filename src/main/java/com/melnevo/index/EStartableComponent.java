package com.melnevo.index;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Optional server components that can be enabled through system properties.
 */
public enum EStartableComponent {
    SCHEDULER,
    WORKER,
    SERVICE_SERVER;

    /** The system property that defines which components to start. */
    private static final String PROPERTY_NAME = "com.melnevo.started-components";

    /** The components that are started in this JVM. */
    private static final Set<EStartableComponent> STARTED_COMPONENTS;

    static {
        // Read once at class initialization, so later changes to the property have no effect.
        STARTED_COMPONENTS = fromSystemProperty();
    }

    /**
     * Reads the system property to determine which components to start.
     * If the property is not set, all components are started.
     * The property value must be a comma-separated list of component names.
     */
    private static Set<EStartableComponent> fromSystemProperty() {
        String components = System.getProperty(PROPERTY_NAME);
        if (StringUtils.isEmpty(components)) {
            return EnumSet.allOf(EStartableComponent.class);
        }

        Set<EStartableComponent> componentsToStart = EnumSet.noneOf(EStartableComponent.class);
        // Entries are trimmed and matched ignoring case. Duplicates collapse in the set, and
        // String.split drops trailing empty entries. For example, "worker, Scheduler," enables
        // only WORKER and SCHEDULER.
        for (String part : components.split(",")) {
            EStartableComponent value = EnumUtils.valueOfIgnoreCase(EStartableComponent.class, part.trim());
            if (value == null) {
                // Thrown from the static initializer, so the first use of this enum fails with
                // ExceptionInInitializerError.
                throw new RuntimeException("Unknown startable component: " + part);
            }
            componentsToStart.add(value);
        }
        return componentsToStart;
    }

    /** Returns true if this component should be started in this JVM. */
    public boolean isEnabled() {
        return STARTED_COMPONENTS.contains(this);
    }
}
