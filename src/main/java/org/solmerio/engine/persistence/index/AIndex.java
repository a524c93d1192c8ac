package org.solmerio.engine.persistence.index;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.persistence.index.schema.EStorageOption;

/**
 * Annotation for Storage Indices. Only those classes annotated with this
 * annotation will be collected by the {@link IndexCrawler}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AIndex {

	/** Name by which this index is accessed. */
	String name();

	/** Options to be used for storing this index */
	EStorageOption[] options() default {};
}
