package com.melnevo.index.architecture;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.architecture.EStereotype;

/** Holds the information of a component to be transmitted to the frontend. */
public class ArchitectureComponentInfo {

	/** Name of component. */
	private String name;

	/** Comment to component. */
	private String comment;

	/** Stereotype of component. */
	private EStereotype stereotype;

	/**
	 * Code mappings of component in the form of type code mapping (include or exclude) and regexp. Elements of the list
	 * are String arrays of size 2.
	 */
	private List<String[]> codeMappings = new ArrayList<>();

	/** Position of component. */
	private Point position;

	/** Dimension of component. */
	private Dimension dimension;

	/** Data objects for sub-components. */
	private List<ArchitectureComponentInfo> subComponents;

	/** Returns position of component. */
	public Point getPosition() {
		return position;
	}

	/** Returns name of component. */
	public String getName() {
		return name;
	}

	/** Returns the comment of the component. */
	public String getComment() {
		return comment;
	}

	/** Returns stereotype of component. */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/**
	 * Returns code mappings of component in the form of type code mapping (include or exclude) and regexp. Elements of
	 * the list are String arrays of size 2.
	 */
	public List<String[]> getCodeMappings() {
		// Index 0 holds the mapping type name, matched case-insensitively against
		// ECodeMappingType, and index 1 holds the regex.
		return codeMappings;
	}

	/** Returns dimension of component. */
	public Dimension getDimension() {
		return dimension;
	}

	/** Data objects for sub-components. */
	public List<ArchitectureComponentInfo> getSubComponents() {
		// Unlike codeMappings, this field has no initializer, so it stays null unless it is set.
		return subComponents;
	}

}
