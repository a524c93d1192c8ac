package org.solmerio.lib.simulink.builder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registry of the block label lookup maps. A lookup file tells for a block
 * type (the "BlockType" parameter, e.g. "Gain") under which name the block is
 * shown, e.g.:
 * 
 * <pre>
 * &lt;blockLabelLookupMap&gt;
 *   &lt;block type="Gain" label="Gain"/&gt;
 *   &lt;block type="SubSystem" label="Subsystem"/&gt;
 * &lt;/blockLabelLookupMap&gt;
 * </pre>
 * 
 * Files loaded later override the entries of earlier ones (the user map is
 * loaded after the default map).
 */
public class SimulinkRegistry {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(SimulinkRegistry.class);

	/** The singleton instance. */
	private static final SimulinkRegistry INSTANCE = new SimulinkRegistry();

	/** The labels by block type. */
	private final Map<String, String> labelsByBlockType = new HashMap<>();

	/** Returns the singleton instance. */
	public static SimulinkRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Loads a lookup file. A missing (null or absent) or unreadable file is
	 * logged and skipped, as the user map is optional.
	 */
	public synchronized void loadSimulinkFile(File file) {
		if (file == null || !file.isFile()) {
			LOGGER.debug("Simulink lookup file not present: " + file);
			return;
		}
		try {
			NodeList blocks = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getDocumentElement().getElementsByTagName("block");
			for (int i = 0; i < blocks.getLength(); i++) {
				Element block = (Element) blocks.item(i);
				labelsByBlockType.put(block.getAttribute("type"), block.getAttribute("label"));
			}
		} catch (Exception e) {
			LOGGER.error("Could not load Simulink lookup file " + file + ": " + e.getMessage(), e);
		}
	}

	/** Returns the label for the block type, or the type itself if the maps have none. */
	public synchronized String getBlockLabel(String blockType) {
		return labelsByBlockType.getOrDefault(blockType, blockType);
	}
}
