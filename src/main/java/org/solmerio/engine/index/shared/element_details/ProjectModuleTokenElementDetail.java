package org.solmerio.engine.index.shared.element_details;

/** Marks an element that is a project (module) file, e.g. a Visual Studio project. */
public class ProjectModuleTokenElementDetail extends TokenElementDetailBase {

	/** SVUID */
	private static final long serialVersionUID = 1;
}
