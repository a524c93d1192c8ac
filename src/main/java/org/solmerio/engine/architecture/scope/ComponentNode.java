package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.architecture.assessment.shared.ICodeMapping;
import org.solmerio.engine.architecture.assessment.shared.IComponent;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * A component of an architecture: the types (or files) matching one of its
 * include mappings and none of its exclude mappings belong to it, unless they
 * belong to one of its sub-components. It knows the policies leaving it and,
 * after an assessment, the types matched to it.
 */
public class ComponentNode implements IComponent {

	/** The name of the component. */
	private final String name;

	/** The position in the diagram. */
	private final Point position;

	/** The dimension in the diagram. */
	private final Dimension dimension;

	/** The stereotype. */
	private final EStereotype stereotype;

	/** The description. */
	private String description = "";

	/** The code mappings in order of definition. */
	private final List<ICodeMapping> codeMappings = new ArrayList<>();

	/** The sub-components. */
	private final List<ComponentNode> children = new ArrayList<>();

	/** The parent component, or null. */
	private ComponentNode parent;

	/** The policies whose source is this component. */
	private final List<DependencyPolicy> outgoingPolicies = new ArrayList<>();

	/** The types matched to this component by an assessment. */
	private final Set<String> matchedTypes = new TreeSet<>();

	/** Constructor. */
	public ComponentNode(String name, Point position, Dimension dimension, EStereotype stereotype) {
		this.name = name;
		this.position = position;
		this.dimension = dimension;
		this.stereotype = stereotype;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** Returns the position in the diagram. */
	public Point getPosition() {
		return position;
	}

	/** Returns the dimension in the diagram. */
	public Dimension getDimension() {
		return dimension;
	}

	/** Returns the stereotype. */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(String description) {
		if (description == null) {
			this.description = "";
		} else {
			this.description = description;
		}
	}

	/** Adds a mapping including the types matching the regular expression; an invalid one is logged and skipped. */
	public void addIncludeRegex(String regex, ILogger logger) {
		addCodeMapping(ECodeMappingType.INCLUDE, regex, logger);
	}

	/** Adds a mapping excluding the types matching the regular expression; an invalid one is logged and skipped. */
	public void addExcludeRegex(String regex, ILogger logger) {
		addCodeMapping(ECodeMappingType.EXCLUDE, regex, logger);
	}

	/** Adds a code mapping. */
	private void addCodeMapping(ECodeMappingType type, String regex, ILogger logger) {
		try {
			codeMappings.add(new CodeMapping(type, regex));
		} catch (PatternSyntaxException e) {
			logger.error("Invalid regular expression '" + regex + "' in component " + name + ": "
					+ e.getMessage());
		}
	}

	/** Returns the code mappings. */
	public List<ICodeMapping> getCodeMappings() {
		return codeMappings;
	}

	/** Returns whether the type matches an include mapping and no exclude mapping. */
	public boolean matches(String type) {
		boolean included = false;
		for (ICodeMapping mapping : codeMappings) {
			if (mapping.matches(type)) {
				if (mapping.getType() == ECodeMappingType.EXCLUDE) {
					return false;
				}
				included = true;
			}
		}
		return included;
	}

	/** Adds a sub-component. */
	public void addChild(ComponentNode child) {
		child.parent = this;
		children.add(child);
	}

	/** Returns the sub-components. */
	public List<ComponentNode> getChildren() {
		return children;
	}

	/** Returns whether the component has sub-components. */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** Returns the parent component or null. */
	public ComponentNode getParent() {
		return parent;
	}

	/** Returns whether this component is the given one or contains it (transitively). */
	public boolean contains(ComponentNode other) {
		for (ComponentNode node = other; node != null; node = node.parent) {
			if (node == this) {
				return true;
			}
		}
		return false;
	}

	/** Returns the policies whose source is this component. */
	public List<DependencyPolicy> getOutgoingPolicies() {
		return outgoingPolicies;
	}

	/** Adds a policy whose source is this component. */
	/* package */ void addOutgoingPolicy(DependencyPolicy policy) {
		outgoingPolicies.add(policy);
	}

	/** Returns the types matched to this component by the assessment. */
	public Set<String> getMatchedTypes() {
		return matchedTypes;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}

	/** A code mapping given by a regular expression. */
	private static class CodeMapping implements ICodeMapping {

		/** Whether the mapping includes or excludes. */
		private final ECodeMappingType type;

		/** The regular expression. */
		private final String regex;

		/** The compiled regular expression. */
		private final Pattern pattern;

		/** Constructor. */
		private CodeMapping(ECodeMappingType type, String regex) {
			this.type = type;
			this.regex = regex;
			this.pattern = Pattern.compile(regex);
		}

		/** {@inheritDoc} */
		@Override
		public ECodeMappingType getType() {
			return type;
		}

		/** {@inheritDoc} */
		@Override
		public String getRegex() {
			return regex;
		}

		/** {@inheritDoc} */
		@Override
		public boolean matches(String typeName) {
			return pattern.matcher(typeName).matches();
		}
	}
}
