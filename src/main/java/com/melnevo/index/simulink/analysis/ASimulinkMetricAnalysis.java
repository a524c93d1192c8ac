package com.melnevo.index.simulink.analysis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** Describes a {@link SimulinkMetricAnalysisBase}: the metric it computes and where it is shown. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASimulinkMetricAnalysis {

	/** The readable name of the metric. */
	String name();

	/** The description of the metric. */
	String description();

	/** The id of the metric in the metric schema and index. */
	String internalName();

	/** The type of the metric's values. */
	EMetricValueType valueType() default EMetricValueType.NUMERIC;

	/** How the values are aggregated over directories. */
	MetricDirectorySchemaEntry.EAggregation aggregation() default MetricDirectorySchemaEntry.EAggregation.SUM;

	/** The properties of the metric. */
	EMetricProperty[] metricProperties() default {};

	/** The quality indicator the metric belongs to. */
	String qualityIndicator() default "Structure";
}
