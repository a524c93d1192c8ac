/*
 * Turns the XML text of an architecture into an ArchitectureDefinition. It parses the text into a
 * DOM tree, checks the root element and reads the root attributes. It then makes two passes over
 * the root's child elements: the first builds the component tree and collects the constraints, the
 * second reads the policies. Policies look up their source and target components by name, so every
 * component must exist before any policy is read. Unknown elements are skipped; bad enum values
 * and unknown component names end reading with a SolmeRioException.
 */
package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.format.EArchitectureIOAttribute;
import org.solmerio.engine.architecture.format.EArchitectureIOElement;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.ILogger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an architecture definition from its XML form (see
 * {@link EArchitectureIOElement} and {@link EArchitectureIOAttribute}).
 */
public class ArchitectureDefinitionReader {

	/** Logs invalid regular expressions. */
	private final ILogger logger;

	/** Constructor. */
	public ArchitectureDefinitionReader(ILogger logger) {
		this.logger = logger;
	}

	/** Reads the architecture stored at the given path from the given XML content. */
	public ArchitectureDefinition read(String uniformPath, String content) throws SolmeRioException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature set, a document that contains a DOCTYPE declaration fails with a
			// SAXException, which is reported below like any other parse error.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(content)))
					.getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// Wraps each parser, configuration and IO failure in one exception type, with the path
			// prefix that every error of this class uses.
			throw new SolmeRioException("Invalid architecture " + uniformPath + ": " + e.getMessage(), e);
		}
		// Only the root tag is checked here, so content under any other root is rejected before
		// anything is built.
		if (EArchitectureIOElement.fromName(root.getTagName()) != EArchitectureIOElement.SOLMERIO_ARCHITECTURE) {
			throw new SolmeRioException("Invalid architecture " + uniformPath + ": root element is "
					+ root.getTagName());
		}

		// A missing attribute yields the empty string, so the empty case stands for "not given"
		// and falls back to VIOLATIONS_ORPHANS; likewise a missing file-based flag reads as false.
		String findingCreation = attribute(root, EArchitectureIOAttribute.FINDING_CREATION);
		ArchitectureDefinition architecture = new ArchitectureDefinition(uniformPath,
				Boolean.parseBoolean(attribute(root, EArchitectureIOAttribute.FILE_BASED)),
				findingCreation.isEmpty() ? EFindingCreationType.VIOLATIONS_ORPHANS
						: parseEnum(EFindingCreationType.class, findingCreation, uniformPath),
				attribute(root, EArchitectureIOAttribute.SCOPE_INCLUDE),
				attribute(root, EArchitectureIOAttribute.SCOPE_EXCLUDE));

		// Constraints are kept in the order of the file and added to the architecture together
		// after the first pass.
		Set<Constraint> constraints = new LinkedHashSet<>();
		// Only direct children of the root are read here; nested components are handled by
		// readComponent.
		for (Element element : children(root)) {
			EArchitectureIOElement type = EArchitectureIOElement.fromName(element.getTagName());
			if (type == EArchitectureIOElement.COMPONENT) {
				architecture.addChild(readComponent(element, uniformPath));
			} else if (type == EArchitectureIOElement.CONSTRAINT) {
				constraints.add(new Constraint(attribute(element, EArchitectureIOAttribute.SOURCE),
						attribute(element, EArchitectureIOAttribute.TARGET)));
			}
		}
		architecture.addConstraints(constraints);

		// Second pass: by now every component is in the tree, so a policy may name a component
		// that is defined later in the file.
		for (Element element : children(root)) {
			EPolicyType policyType = getPolicyType(EArchitectureIOElement.fromName(element.getTagName()));
			if (policyType != null) {
				// A policy reaches the architecture only through its registration with its source
				// component; readPolicy alone leaves it unattached.
				readPolicy(architecture, element, policyType, uniformPath).registerWithComponents();
			}
		}
		return architecture;
	}

	/** Reads a component with its sub-components. */
	private ComponentNode readComponent(Element element, String uniformPath) throws SolmeRioException {
		// An empty stereotype means NONE; any other value must name an EStereotype constant,
		// otherwise reading fails.
		String stereotype = attribute(element, EArchitectureIOAttribute.STEREOTYPE);
		ComponentNode component = new ComponentNode(attribute(element, EArchitectureIOAttribute.NAME),
				toPoint(attribute(element, EArchitectureIOAttribute.POS)),
				toDimension(attribute(element, EArchitectureIOAttribute.DIM)),
				stereotype.isEmpty() ? EStereotype.NONE : parseEnum(EStereotype.class, stereotype, uniformPath));
		// Recurses for nested components and attaches them as children. With several comment
		// elements, the last one sets the description.
		for (Element child : children(element)) {
			EArchitectureIOElement type = EArchitectureIOElement.fromName(child.getTagName());
			if (type == EArchitectureIOElement.COMPONENT) {
				component.addChild(readComponent(child, uniformPath));
			} else if (type == EArchitectureIOElement.COMMENT) {
				component.setDescription(child.getTextContent());
			} else if (type == EArchitectureIOElement.CODE_MAPPING) {
				String regex = attribute(child, EArchitectureIOAttribute.REGEX);
				// The type attribute is required: an empty value matches no constant, so parseEnum
				// throws. A regex that does not compile is logged by the component and skipped,
				// and reading goes on.
				if (parseEnum(ECodeMappingType.class, attribute(child, EArchitectureIOAttribute.TYPE),
						uniformPath) == ECodeMappingType.INCLUDE) {
					component.addIncludeRegex(regex, logger);
				} else {
					component.addExcludeRegex(regex, logger);
				}
			}
		}
		return component;
	}

	/** Reads a policy between two components, with its tolerated dependencies. */
	private static DependencyPolicy readPolicy(ArchitectureDefinition architecture, Element element,
			EPolicyType policyType, String uniformPath) throws SolmeRioException {
		ComponentNode source = getComponent(architecture, attribute(element, EArchitectureIOAttribute.SOURCE),
				uniformPath);
		ComponentNode target = getComponent(architecture, attribute(element, EArchitectureIOAttribute.TARGET),
				uniformPath);
		DependencyPolicy policy = new DependencyPolicy(source, target, policyType,
				toPoints(attribute(element, EArchitectureIOAttribute.POINTS)));
		// Tolerated dependencies are read for every policy type, not only for tolerate policies.
		for (Element child : children(element)) {
			if (EArchitectureIOElement.fromName(child.getTagName()) == EArchitectureIOElement.DEPENDENCY) {
				policy.addToleratedTypeDependency(new TypeDependency(
						attribute(child, EArchitectureIOAttribute.SOURCE),
						attribute(child, EArchitectureIOAttribute.TARGET)));
			}
		}
		return policy;
	}

	/** Returns the component of the given name. */
	private static ComponentNode getComponent(ArchitectureDefinition architecture, String name,
			String uniformPath) throws SolmeRioException {
		// An unknown name ends reading with an exception instead of giving a policy a null end.
		ComponentNode component = architecture.getComponentByName(name);
		if (component == null) {
			throw new SolmeRioException("Invalid architecture " + uniformPath + ": policy refers to unknown component "
					+ name);
		}
		return component;
	}

	/** Returns the policy type of a policy element, or null for other elements. */
	/* package */ static EPolicyType getPolicyType(EArchitectureIOElement element) {
		if (element == EArchitectureIOElement.ALLOW) {
			return EPolicyType.ALLOW;
		}
		if (element == EArchitectureIOElement.DENY) {
			return EPolicyType.DENY;
		}
		if (element == EArchitectureIOElement.TOLERATE) {
			// The tolerate element maps to TOLERATE_EXPLICIT, so each tolerated dependency has to
			// be listed as a dependency child.
			return EPolicyType.TOLERATE_EXPLICIT;
		}
		return null;
	}

	/** Returns the value of the attribute, or the empty string. */
	private static String attribute(Element element, EArchitectureIOAttribute attribute) {
		// The DOM returns the empty string for an absent attribute, so callers test isEmpty rather
		// than null.
		return element.getAttribute(attribute.getName());
	}

	/** Returns the child elements. */
	private static List<Element> children(Element element) {
		List<Element> result = new ArrayList<>();
		// Text, whitespace and comment nodes are skipped, and the elements keep their document
		// order.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				result.add((Element) node);
			}
		}
		return result;
	}

	/** Parses an enum constant case-insensitively. */
	private static <T extends Enum<T>> T parseEnum(Class<T> enumClass, String value, String uniformPath)
			throws SolmeRioException {
		for (T constant : enumClass.getEnumConstants()) {
			// The value is trimmed and compared without case, so " full " gives FULL. The error
			// message shows the untrimmed value.
			if (constant.name().equalsIgnoreCase(value.trim())) {
				return constant;
			}
		}
		throw new SolmeRioException("Invalid architecture " + uniformPath + ": unknown "
				+ enumClass.getSimpleName() + " '" + value + "'");
	}

	/** Parses the numbers of a comma separated list; the empty string gives none. */
	private static int[] toNumbers(String value) {
		// Blank input gives no numbers. A part that is not an integer makes Integer.parseInt throw
		// an unchecked NumberFormatException, which is not turned into a SolmeRioException.
		if (value.trim().isEmpty()) {
			return new int[0];
		}
		String[] parts = value.split(",");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Integer.parseInt(parts[i].trim());
		}
		return result;
	}

	/** Parses "x,y"; the empty string gives the origin. */
	private static Point toPoint(String value) {
		int[] numbers = toNumbers(value);
		// A value with fewer than two numbers gives the origin; "5" gives (0,0), and numbers after
		// the second are ignored.
		if (numbers.length < 2) {
			return new Point(0, 0);
		}
		return new Point(numbers[0], numbers[1]);
	}

	/** Parses "width,height"; the empty string gives zero size. */
	private static Dimension toDimension(String value) {
		int[] numbers = toNumbers(value);
		// Same rule as toPoint: "120,40" gives width 120 and height 40, and a value with fewer
		// than two numbers gives zero size.
		if (numbers.length < 2) {
			return new Dimension(0, 0);
		}
		return new Dimension(numbers[0], numbers[1]);
	}

	/** Parses "x1,y1,x2,y2,...". */
	private static List<Point> toPoints(String value) {
		int[] numbers = toNumbers(value);
		List<Point> points = new ArrayList<>();
		// Takes the numbers in pairs, and a trailing odd number is dropped: "1,2,3" gives only
		// (1,2).
		for (int i = 0; i + 1 < numbers.length; i += 2) {
			points.add(new Point(numbers[i], numbers[i + 1]));
		}
		return points;
	}
}
