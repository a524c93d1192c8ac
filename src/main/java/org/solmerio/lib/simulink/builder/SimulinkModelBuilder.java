package org.solmerio.lib.simulink.builder;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a Simulink model from an MDL file (the text format of sections
 * "Name { key value ... }") or an SLX file (a ZIP file with the XML parts
 * simulink/blockdiagram.xml, simulink/systems/*.xml and
 * simulink/stateflow.xml). Both are first read into the same tree of
 * sections, from which the blocks, lines and Stateflow charts are built.
 */
public class SimulinkModelBuilder implements Closeable {

	/** Pattern of the saved character encoding of MDL files. */
	private static final Pattern ENCODING_PATTERN = Pattern.compile("SavedCharacterEncoding\\s+\"([^\"]+)\"");

	/** Pattern of the ends of lines in SLX files ("SID#out:1"). */
	private static final Pattern SLX_LINE_END_PATTERN = Pattern.compile("(.+)#(in|out):(.+)");

	/** The stream of the model file. */
	private final InputStream input;

	/** The logger. */
	private final ILogger logger;

	/** Where the model comes from (for messages). */
	private final String originId;

	/** The file name of the model (for its name if it has none), may be null. */
	private final String fileName;

	/** The parts of an SLX file by path. */
	private final Map<String, byte[]> slxParts = new HashMap<>();

	/** Default parameters by block type. */
	private final Map<String, Map<String, String>> blockDefaults = new HashMap<>();

	/** Constructor. */
	public SimulinkModelBuilder(InputStream input, ILogger logger, String originId, String fileName) {
		this.input = input;
		this.logger = logger;
		this.originId = originId;
		this.fileName = fileName;
	}

	/** Reads the model with default parameters. */
	public SimulinkModel buildModel() throws IOException, SimulinkModelBuildingException {
		return buildModel(new ModelBuildingParameters());
	}

	/** Reads the model. */
	public SimulinkModel buildModel(ModelBuildingParameters parameters)
			throws IOException, SimulinkModelBuildingException {
		byte[] data = FileSystemUtils.readStreamBinary(input);
		List<Section> sections;
		if (ByteArrayUtils.startsWithZipMagicBytes(data)) {
			sections = readSlx(data);
		} else {
			sections = new MdlParser(decodeMdl(data, parameters.isGuessMdlEncoding())).parseFile();
		}
		Section modelSection = null;
		Section stateflowSection = null;
		for (Section section : sections) {
			if (section.name.equals("Model") || section.name.equals("Library")) {
				modelSection = section;
			} else if (section.name.equalsIgnoreCase("Stateflow")) {
				stateflowSection = section;
			}
		}
		if (modelSection == null) {
			throw new SimulinkModelBuildingException("No model found in " + originId);
		}
		return buildModel(modelSection, stateflowSection, parameters);
	}

	/** Decodes the MDL file: in its saved encoding if asked and known, else UTF-8. */
	private Charset detectMdlCharset(byte[] data, boolean guessEncoding) {
		if (guessEncoding) {
			Matcher matcher = ENCODING_PATTERN.matcher(new String(data, StandardCharsets.ISO_8859_1));
			if (matcher.find()) {
				try {
					return Charset.forName(matcher.group(1));
				} catch (IllegalArgumentException e) {
					logger.warn("Unknown encoding " + matcher.group(1) + " of " + originId + ", using UTF-8");
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	/** Decodes the MDL file. */
	private String decodeMdl(byte[] data, boolean guessEncoding) {
		return new String(data, detectMdlCharset(data, guessEncoding));
	}

	/** Reads the parts of an SLX file into sections. */
	private List<Section> readSlx(byte[] data) throws IOException, SimulinkModelBuildingException {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				slxParts.put(entry.getName(), FileSystemUtils.readStreamBinary(zip));
			}
		}
		List<Section> result = new ArrayList<>();
		Section diagram = readXmlPart("simulink/blockdiagram.xml");
		if (diagram == null) {
			throw new SimulinkModelBuildingException("No simulink/blockdiagram.xml in " + originId);
		}
		result.addAll(diagram.children);
		Section stateflow = readXmlPart("simulink/stateflow.xml");
		if (stateflow != null) {
			result.add(stateflow);
		}
		return result;
	}

	/** Reads an XML part of the SLX file into a section (null if there is no such part). */
	private Section readXmlPart(String path) throws IOException, SimulinkModelBuildingException {
		byte[] part = slxParts.get(path);
		if (part == null) {
			return null;
		}
		try {
			Document document = XMLUtils.parse(XMLUtils.toInputSource(new String(part, StandardCharsets.UTF_8)));
			return toSection(document.getDocumentElement());
		} catch (SAXException e) {
			throw new SimulinkModelBuildingException("Invalid XML in " + path + " of " + originId, e);
		}
	}

	/**
	 * Converts an XML element: attributes and P elements (Name attribute,
	 * text) become parameters; other elements become child sections; a System
	 * that refers to another part (Ref attribute) is replaced by that part.
	 */
	private Section toSection(Element element) throws IOException, SimulinkModelBuildingException {
		Section section = new Section(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			section.parameters.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			Element child = (Element) children.item(i);
			if (child.getTagName().equals("P") && child.hasAttribute("Name")) {
				section.parameters.put(child.getAttribute("Name"), child.getTextContent());
			} else if (child.getTagName().equals("System") && child.hasAttribute("Ref")) {
				Section referenced = readXmlPart("simulink/systems/" + child.getAttribute("Ref") + ".xml");
				if (referenced != null) {
					section.children.add(referenced);
				}
			} else {
				section.children.add(toSection(child));
			}
		}
		return section;
	}

	/** Builds the model from its sections. */
	private SimulinkModel buildModel(Section modelSection, Section stateflowSection,
			ModelBuildingParameters parameters) throws SimulinkModelBuildingException {
		SimulinkModel model = new SimulinkModel();
		model.setParameter("Name", deriveModelName());
		model.setParameters(modelSection.parameters);
		for (Section defaults : modelSection.getChildren("BlockParameterDefaults")) {
			for (Section block : defaults.getChildren("Block")) {
				blockDefaults.put(block.parameters.get("BlockType"), block.parameters);
			}
		}
		for (Section system : modelSection.getChildren("System")) {
			buildSystem(system, model, parameters);
		}
		if (stateflowSection != null) {
			model.setStateflowMachine(new StateflowBuilder().build(stateflowSection, model.getName()));
		}
		return model;
	}

	/** Returns the model name from the file name (without directories and extension), or the origin. */
	private String deriveModelName() {
		String name = fileName;
		if (name == null) {
			name = originId;
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.lastIndexOf('.') > 0) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		return name;
	}

	/** Adds the blocks and lines of the system to the block. */
	private void buildSystem(Section system, SimulinkBlock parent, ModelBuildingParameters parameters) {
		Map<String, SimulinkBlock> blocksBySid = new HashMap<>();
		for (Section blockSection : system.getChildren("Block")) {
			SimulinkBlock block = new SimulinkBlock();
			Map<String, String> defaults = blockDefaults.get(blockSection.parameters.get("BlockType"));
			if (defaults != null) {
				block.setParameters(defaults);
			}
			block.setParameters(blockSection.parameters);
			parent.addSubBlock(block);
			if (block.getParameter("SID") != null) {
				blocksBySid.put(block.getParameter("SID"), block);
			}
			createPorts(block);
			for (Section subSystem : blockSection.getChildren("System")) {
				buildSystem(subSystem, block, parameters);
			}
		}
		for (Section line : system.getChildren("Line")) {
			SimulinkOutPort source = findOutPort(parent, blocksBySid, line.parameters);
			buildLineSegments(line, source, parent, blocksBySid, parameters);
		}
	}

	/** Creates the ports the "Ports" parameter (e.g. "[2, 1]") gives: inputs, then outputs. */
	private static void createPorts(SimulinkBlock block) {
		String ports = block.getParameter("Ports");
		if (ports == null) {
			return;
		}
		String[] counts = ports.replace("[", "").replace("]", "").split(",");
		for (int kind = 0; kind < 2 && kind < counts.length; kind++) {
			String count = counts[kind].trim();
			if (!count.matches("\\d+")) {
				continue;
			}
			for (int i = 1; i <= Integer.parseInt(count); i++) {
				if (kind == 0) {
					block.obtainInPort(String.valueOf(i));
				} else {
					block.obtainOutPort(String.valueOf(i));
				}
			}
		}
	}

	/** Creates a line for the destination of the section (if any) and of each of its branches. */
	private void buildLineSegments(Section line, SimulinkOutPort source, SimulinkBlock container,
			Map<String, SimulinkBlock> blocksBySid, ModelBuildingParameters parameters) {
		List<Section> branches = line.getChildren("Branch");
		SimulinkInPort destination = findInPort(container, blocksBySid, line.parameters);
		if (destination != null || branches.isEmpty()) {
			if ((source != null && destination != null) || parameters.isPreserveUnconnectedLines()) {
				new SimulinkLine(source, destination, container);
			}
		}
		for (Section branch : branches) {
			buildLineSegments(branch, source, container, blocksBySid, parameters);
		}
	}

	/** Returns the source port of a line section (SrcBlock/SrcPort or Src), or null. */
	private SimulinkOutPort findOutPort(SimulinkBlock container, Map<String, SimulinkBlock> blocksBySid,
			Map<String, String> line) {
		String[] end = findLineEnd(container, blocksBySid, line, "SrcBlock", "SrcPort", "Src");
		if (end == null) {
			return null;
		}
		return findBlock(container, blocksBySid, end[0], line).obtainOutPort(end[1]);
	}

	/** Returns the destination port of a line section (DstBlock/DstPort or Dst), or null. */
	private SimulinkInPort findInPort(SimulinkBlock container, Map<String, SimulinkBlock> blocksBySid,
			Map<String, String> line) {
		String[] end = findLineEnd(container, blocksBySid, line, "DstBlock", "DstPort", "Dst");
		if (end == null) {
			return null;
		}
		return findBlock(container, blocksBySid, end[0], line).obtainInPort(end[1]);
	}

	/** Returns block key and port index of a line end, or null if it is open or unknown. */
	private String[] findLineEnd(SimulinkBlock container, Map<String, SimulinkBlock> blocksBySid,
			Map<String, String> line, String blockKey, String portKey, String combinedKey) {
		String block = line.get(blockKey);
		String port = line.get(portKey);
		if (block == null && line.get(combinedKey) != null) {
			Matcher matcher = SLX_LINE_END_PATTERN.matcher(line.get(combinedKey));
			if (matcher.matches()) {
				block = "#" + matcher.group(1);
				port = matcher.group(3);
			}
		}
		if (block == null || port == null || findBlock(container, blocksBySid, block, line) == null) {
			if (block != null) {
				logger.warn("Line end at unknown block " + block + " in " + container.getId() + " of " + originId);
			}
			return null;
		}
		return new String[] { block, port };
	}

	/** Returns the block of a line end: "#SID" or a block name. */
	private static SimulinkBlock findBlock(SimulinkBlock container, Map<String, SimulinkBlock> blocksBySid,
			String block, Map<String, String> line) {
		if (block.startsWith("#")) {
			return blocksBySid.get(block.substring(1));
		}
		return container.getSubBlock(block);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException {
		input.close();
	}

	/** A section of a model file: a name, parameters and child sections. */
	private static class Section {

		/** The name. */
		private final String name;

		/** The parameters. */
		private final Map<String, String> parameters = new LinkedHashMap<>();

		/** The child sections. */
		private final List<Section> children = new ArrayList<>();

		/** Constructor. */
		private Section(String name) {
			this.name = name;
		}

		/** Returns the child sections of the name. */
		private List<Section> getChildren(String childName) {
			List<Section> result = new ArrayList<>();
			for (Section child : children) {
				if (child.name.equals(childName)) {
					result.add(child);
				}
			}
			return result;
		}
	}

	/** Parses the MDL text format into sections. */
	private class MdlParser {

		/** The text. */
		private final String text;

		/** The current position. */
		private int position = 0;

		/** Constructor. */
		private MdlParser(String text) {
			this.text = text;
		}

		/** Parses the top-level sections. */
		private List<Section> parseFile() throws SimulinkModelBuildingException {
			Section file = new Section("");
			parseContent(file, false);
			return file.children;
		}

		/** Parses parameters and child sections up to the closing brace (or the end of the text). */
		private void parseContent(Section section, boolean braced) throws SimulinkModelBuildingException {
			while (true) {
				skipWhitespaceAndComments();
				if (position >= text.length()) {
					if (braced) {
						throw new SimulinkModelBuildingException("Unclosed section " + section.name + " in " + originId);
					}
					return;
				}
				if (text.charAt(position) == '}') {
					position++;
					return;
				}
				String key = readToken();
				skipSpaces();
				if (position < text.length() && text.charAt(position) == '{') {
					position++;
					Section child = new Section(key);
					parseContent(child, true);
					section.children.add(child);
				} else {
					section.parameters.put(key, readValue());
				}
			}
		}

		/** Skips whitespace and comment lines ("#"). */
		private void skipWhitespaceAndComments() {
			while (position < text.length()) {
				char c = text.charAt(position);
				if (Character.isWhitespace(c)) {
					position++;
				} else if (c == '#') {
					while (position < text.length() && text.charAt(position) != '\n') {
						position++;
					}
				} else {
					return;
				}
			}
		}

		/** Skips spaces and tabs. */
		private void skipSpaces() {
			while (position < text.length() && (text.charAt(position) == ' ' || text.charAt(position) == '\t')) {
				position++;
			}
		}

		/** Reads a token up to whitespace. */
		private String readToken() {
			int start = position;
			while (position < text.length() && !Character.isWhitespace(text.charAt(position))
					&& text.charAt(position) != '{' && text.charAt(position) != '}') {
				position++;
			}
			return text.substring(start, position);
		}

		/**
		 * Reads a value: quoted strings (consecutive ones on following lines are
		 * joined), an array in brackets, or the rest of the line.
		 */
		private String readValue() {
			if (position < text.length() && text.charAt(position) == '"') {
				StringBuilder value = new StringBuilder();
				while (true) {
					value.append(readQuoted());
					int save = position;
					skipWhitespaceAndComments();
					if (position >= text.length() || text.charAt(position) != '"') {
						position = save;
						return value.toString();
					}
				}
			}
			if (position < text.length() && text.charAt(position) == '[') {
				int end = text.indexOf(']', position);
				if (end < 0) {
					end = text.length() - 1;
				}
				String value = text.substring(position, end + 1).replaceAll("\\s+", " ");
				position = end + 1;
				return value;
			}
			int start = position;
			while (position < text.length() && text.charAt(position) != '\n' && text.charAt(position) != '\r') {
				position++;
			}
			return text.substring(start, position).trim();
		}

		/** Reads a quoted string (at its opening quote), resolving escapes. */
		private String readQuoted() {
			StringBuilder value = new StringBuilder();
			position++;
			while (position < text.length() && text.charAt(position) != '"') {
				char c = text.charAt(position++);
				if (c == '\\' && position < text.length()) {
					char escaped = text.charAt(position++);
					switch (escaped) {
					case 'n':
						value.append('\n');
						break;
					case 't':
						value.append('\t');
						break;
					default:
						value.append(escaped);
					}
				} else {
					value.append(c);
				}
			}
			position++;
			return value.toString();
		}
	}

	/**
	 * Builds the Stateflow machine: from the flat sections of MDL files
	 * (linked by the ids in "chart" and "treeNode"/"linkNode") or the nested
	 * sections of SLX files ("Children").
	 */
	private class StateflowBuilder {

		/** The charts by id. */
		private final Map<String, StateflowChart> charts = new HashMap<>();

		/** The viewers of subcharted states by state id. */
		private final Map<String, StateflowChart> viewers = new HashMap<>();

		/** Builds the machine. */
		private StateflowMachine build(Section stateflow, String modelName) {
			StateflowMachine machine = new StateflowMachine();
			List<Section> chartSections = new ArrayList<>();
			collect(stateflow, "chart", chartSections);
			for (Section chartSection : chartSections) {
				String id = getId(chartSection);
				String name = chartSection.parameters.getOrDefault("name", modelName + "/" + id);
				StateflowChart chart = new StateflowChart(id, name);
				chart.setParameters(chartSection.parameters);
				charts.put(id, chart);
				machine.getCharts().add(chart);
				addNestedNodes(chartSection, chart);
			}
			addFlatNodes(stateflow);
			return machine;
		}

		/** Collects the sections of the name in the tree. */
		private void collect(Section section, String name, List<Section> result) {
			for (Section child : section.children) {
				if (child.name.equals(name)) {
					result.add(child);
				} else {
					collect(child, name, result);
				}
			}
		}

		/** Returns the id of a Stateflow section ("id" or "SSID"). */
		private String getId(Section section) {
			return section.parameters.getOrDefault("id", section.parameters.get("SSID"));
		}

		/** Adds the nodes nested in "Children" sections (SLX) to the container. */
		private void addNestedNodes(Section section, StateflowChart container) {
			for (Section children : section.getChildren("Children")) {
				for (Section child : children.children) {
					if (!child.name.equals("state") && !child.name.equals("junction")) {
						continue;
					}
					StateflowNodeBase node = createNode(child, container);
					if (node instanceof StateflowState && ((StateflowState) node).isSubChart()) {
						addNestedNodes(child, ((StateflowState) node).getSubViewer());
					}
				}
			}
		}

		/** Adds the flat state and junction sections (MDL) to their parents. */
		private void addFlatNodes(Section stateflow) {
			List<Section> nodes = new ArrayList<>();
			for (Section child : stateflow.children) {
				if (child.name.equals("state") || child.name.equals("junction")) {
					nodes.add(child);
				}
			}
			Map<String, Section> byId = new HashMap<>();
			for (Section node : nodes) {
				byId.put(getId(node), node);
			}
			for (Section node : nodes) {
				StateflowChart container = findFlatContainer(node, byId);
				if (container != null) {
					createNode(node, container);
				}
			}
		}

		/**
		 * Returns the chart or viewer a flat node is drawn in (null for nodes
		 * inside states that are no subcharts).
		 */
		private StateflowChart findFlatContainer(Section node, Map<String, Section> byId) {
			String parentId = getParentId(node);
			if (parentId == null) {
				return null;
			}
			if (charts.containsKey(parentId)) {
				return charts.get(parentId);
			}
			Section parent = byId.get(parentId);
			if (parent == null || !isSubChart(parent)) {
				return null;
			}
			StateflowChart parentContainer = findFlatContainer(parent, byId);
			if (parentContainer == null) {
				return null;
			}
			return viewers.computeIfAbsent(parentId, id -> new StateflowChart(id,
					parentContainer.getResolvedId() + "/" + parent.parameters.getOrDefault("labelString", id)));
		}

		/** Returns the parent id of a flat node (first entry of treeNode or linkNode), or null. */
		private String getParentId(Section node) {
			String tree = node.parameters.getOrDefault("treeNode", node.parameters.get("linkNode"));
			if (tree == null) {
				return null;
			}
			String[] entries = tree.replace("[", "").replace("]", "").trim().split("[\\s,]+");
			return entries[0];
		}

		/** Returns whether the state section is a subchart. */
		private boolean isSubChart(Section state) {
			return "SUBCHART".equals(state.parameters.get("superState"));
		}

		/** Creates the node of the section in the container. */
		private StateflowNodeBase createNode(Section section, StateflowChart container) {
			StateflowNodeBase node;
			if (section.name.equals("state")) {
				StateflowState state = new StateflowState(getId(section));
				if (isSubChart(section)) {
					StateflowChart viewer = viewers.computeIfAbsent(state.getId(), id -> new StateflowChart(id,
							container.getResolvedId() + "/" + section.parameters.getOrDefault("labelString", id)));
					state.setSubViewer(viewer);
				}
				node = state;
			} else {
				node = new StateflowJunction(getId(section));
			}
			node.setParameters(section.parameters);
			container.addNode(node);
			return node;
		}
	}
}
