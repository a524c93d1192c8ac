package eu.galriro.check.framework.core.xpath;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions over trees of {@link ShallowEntity}s. The tree is mirrored as an XML
 * document whose elements are named after the entity types; the functions
 * <code>subtype('a', ...)</code>, <code>modifiers('a', ...)</code>,
 * <code>anymodifier('a', ...)</code> and <code>name-matches('regex')</code> test the entity of the
 * context node.
 */
public class ShallowEntityXPath {

	/** The namespace of the entity functions. */
	private static final String FUNCTION_NAMESPACE = "urn:shallow-entity-functions";

	/** The key under which DOM elements hold their entity. */
	private static final String ENTITY_KEY = "entity";

	/** The functions, as written in expressions. */
	private static final String[] FUNCTIONS = { "subtype", "modifiers", "anymodifier", "name-matches" };

	/** Selects the entities matching the expression, evaluated with the given entity as context. */
	public static List<ShallowEntity> select(ShallowEntity context, String expression) throws CheckException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			ShallowEntity top = context;
			while (top.getParent() != null) {
				top = top.getParent();
			}
			Map<ShallowEntity, Element> elements = new IdentityHashMap<>();
			if (top instanceof DocumentRootShallowEntity) {
				Element root = document.createElement("ROOT");
				root.setUserData(ENTITY_KEY, top, null);
				elements.put(top, root);
				document.appendChild(root);
				for (ShallowEntity child : top.getChildren()) {
					root.appendChild(mirror(child, document, elements));
				}
			} else {
				Element root = document.createElement("ROOT");
				document.appendChild(root);
				root.appendChild(mirror(top, document, elements));
			}
			NodeList nodes = (NodeList) createXPath().evaluate(rewrite(expression), elements.get(context),
					XPathConstants.NODESET);
			List<ShallowEntity> result = new ArrayList<>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Object entity = nodes.item(i).getUserData(ENTITY_KEY);
				if (entity instanceof ShallowEntity && !(entity instanceof DocumentRootShallowEntity)) {
					result.add((ShallowEntity) entity);
				}
			}
			return result;
		} catch (ParserConfigurationException | XPathExpressionException | PatternSyntaxException e) {
			throw new CheckException("Invalid XPath expression " + expression, e);
		}
	}

	/** Creates the DOM element of an entity and its children. */
	private static Element mirror(ShallowEntity entity, Document document, Map<ShallowEntity, Element> elements) {
		Element element = document.createElement(entity.getType().name());
		element.setUserData(ENTITY_KEY, entity, null);
		elements.put(entity, element);
		for (ShallowEntity child : entity.getChildren()) {
			element.appendChild(mirror(child, document, elements));
		}
		return element;
	}

	/** Rewrites the entity functions to namespaced functions taking the context node first. */
	private static String rewrite(String expression) {
		String result = expression;
		for (String function : FUNCTIONS) {
			result = result.replaceAll("(?<![\\w:-])" + function + "\\(\\s*", "f:" + function + "(., ");
		}
		return result.replaceAll("\\)\\s*\\|\\s*f:", ") or f:");
	}

	/** Creates the XPath object with the entity functions. */
	private static XPath createXPath() {
		XPath xPath = XPathFactory.newInstance().newXPath();
		xPath.setNamespaceContext(new NamespaceContext() {
			/** {@inheritDoc} */
			@Override
			public String getNamespaceURI(String prefix) {
				return FUNCTION_NAMESPACE;
			}

			/** {@inheritDoc} */
			@Override
			public String getPrefix(String namespaceURI) {
				return "f";
			}

			/** {@inheritDoc} */
			@Override
			public Iterator<String> getPrefixes(String namespaceURI) {
				return Arrays.asList("f").iterator();
			}
		});
		xPath.setXPathFunctionResolver((QName name, int arity) -> createFunction(name.getLocalPart()));
		return xPath;
	}

	/** Creates the function of the given name. */
	private static XPathFunction createFunction(String name) {
		return arguments -> {
			ShallowEntity entity = entityOf(arguments.get(0));
			if (entity == null) {
				return false;
			}
			List<String> values = new ArrayList<>();
			for (Object argument : arguments.subList(1, arguments.size())) {
				values.add(String.valueOf(argument));
			}
			switch (name) {
			case "subtype":
				return values.contains(entity.getSubtype());
			case "modifiers":
				return getModifiers(entity).containsAll(values);
			case "anymodifier":
				Set<String> modifiers = getModifiers(entity);
				return values.stream().anyMatch(modifiers::contains);
			case "name-matches":
				return entity.getName() != null && entity.getName().matches(values.get(0));
			default:
				return false;
			}
		};
	}

	/** Returns the entity of the first node of a node-set argument. */
	private static ShallowEntity entityOf(Object argument) {
		if (argument instanceof NodeList && ((NodeList) argument).getLength() > 0) {
			return (ShallowEntity) ((NodeList) argument).item(0).getUserData(ENTITY_KEY);
		}
		if (argument instanceof Node) {
			return (ShallowEntity) ((Node) argument).getUserData(ENTITY_KEY);
		}
		return null;
	}

	/**
	 * Returns the modifiers of an entity: the lower-case keywords among its own start tokens before
	 * its name, a parenthesis or an assignment.
	 */
	public static Set<String> getModifiers(ShallowEntity entity) {
		Set<String> modifiers = new HashSet<>();
		if (entity instanceof DocumentRootShallowEntity) {
			return modifiers;
		}
		for (IToken token : entity.ownStartTokens()) {
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN || type == ETokenType.EQ || type == ETokenType.LBRACE
					|| token.getText().equals(entity.getName())) {
				break;
			}
			if (type.isKeyword()) {
				modifiers.add(token.getText().toLowerCase(Locale.ROOT));
			}
		}
		return modifiers;
	}
}
