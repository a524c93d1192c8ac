package com.melnevo.index.check;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInstance;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The options of the custom checks, read from XML of the form
 * <code>&lt;check-options&gt;&lt;check name="..."&gt;&lt;option name="..." value="..."/&gt;&lt;/check&gt;&lt;/check-options&gt;</code>,
 * where the name of a check is its class name or its name.
 */
public class CheckOptionStore {

	/** The option values by check and option name. */
	private final Map<String, Map<String, String>> optionsByCheck = new HashMap<>();

	/** Reads the options from the given XML; no options if it is null or empty. */
	public static CheckOptionStore deserializeFromXml(String xml) throws CheckException {
		CheckOptionStore store = new CheckOptionStore();
		if (xml == null || xml.trim().isEmpty()) {
			return store;
		}
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			NodeList checks = document.getElementsByTagName("check");
			for (int i = 0; i < checks.getLength(); i++) {
				Element check = (Element) checks.item(i);
				Map<String, String> options = store.optionsByCheck.computeIfAbsent(check.getAttribute("name"),
						name -> new HashMap<>());
				NodeList optionElements = check.getElementsByTagName("option");
				for (int j = 0; j < optionElements.getLength(); j++) {
					Element option = (Element) optionElements.item(j);
					options.put(option.getAttribute("name"), option.getAttribute("value"));
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new CheckException("Invalid check options: " + e.getMessage(), e);
		}
		return store;
	}

	/** Sets the options stored for the given check on it. */
	public void applyCheckOptions(CheckInstance check) throws CheckException {
		Map<String, String> options = optionsByCheck.get(check.getCheckInfo().getCheckClassName());
		if (options == null) {
			options = optionsByCheck.get(check.getCheckInfo().getName());
		}
		if (options == null) {
			return;
		}
		for (Map.Entry<String, String> option : options.entrySet()) {
			check.setOption(option.getKey(), option.getValue());
		}
	}
}
