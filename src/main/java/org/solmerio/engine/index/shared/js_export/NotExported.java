package org.solmerio.engine.index.shared.js_export;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker annotation for fields that are not exported to JavaScript.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NotExported {
}
