package org.solmerio.engine.index.shared.js_export;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation which can be used to determine which name a type should be known as in JavaScript.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExportAsType {

	/** Value which the type should have in the JavaScript code. */
	String value();

}
