package com.melnevo.index.simulink.analysis;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a {@link SimulinkFindingAnalysisBase}: the findings it creates and where they are shown. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASimulinkFindingAnalysis {

	/** The readable name of the findings. */
	String name();

	/** The description of the findings. */
	String description();

	/** The analysis group of the findings. */
	String group();

	/** The quality indicator the findings belong to. */
	String qualityIndicator();

	/** The default enablement of the findings. */
	EFindingEnablement enablement() default EFindingEnablement.AUTO;
}
