package org.solmerio.engine.cpp.clang;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the plist reports of the Clang static analyzer: a dict with the "files" array and the
 * "diagnostics" array; each diagnostic has a check name, description, location (line, col, file
 * index) and the path of events that lead to it.
 */
public class ClangReportReader {

	/** Receives each diagnostic. */
	@FunctionalInterface
	public interface IClangFindingConsumer {

		/** Takes a diagnostic: rule, message, file (as in the report), line and event path. */
		void accept(String ruleId, String message, String locationInReport, int lineNumber,
				ArrayList<StatementPathElement> statementPath);
	}

	/** The SAX handler: builds the plist values (Map, List, String, Long) and reads the diagnostics at the end. */
	public static class PlistHandler extends DefaultHandler {

		/** The consumer. */
		private final IClangFindingConsumer consumer;

		/** The open containers (Map or List) with the key pending for dicts. */
		private final Deque<Object> containers = new ArrayDeque<>();

		/** The pending keys of the open dicts. */
		private final Deque<String> keys = new ArrayDeque<>();

		/** The text of the current element. */
		private final StringBuilder text = new StringBuilder();

		/** The root value. */
		private Object root;

		/** Constructor. */
		public PlistHandler(IClangFindingConsumer consumer) {
			this.consumer = consumer;
		}

		/** {@inheritDoc} */
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// the plist DTD is not needed to read the values
			return new InputSource(new StringReader(""));
		}

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			text.setLength(0);
			if (qName.equals("dict")) {
				containers.push(new LinkedHashMap<String, Object>());
				keys.push("");
			} else if (qName.equals("array")) {
				containers.push(new ArrayList<Object>());
			}
		}

		/** {@inheritDoc} */
		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		/** {@inheritDoc} */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			switch (qName) {
			case "key":
				keys.pop();
				keys.push(text.toString());
				return;
			case "dict":
				keys.pop();
				addValue(containers.pop());
				return;
			case "array":
				addValue(containers.pop());
				return;
			case "integer":
				try {
					addValue(Long.parseLong(text.toString().trim()));
				} catch (NumberFormatException e) {
					throw new SAXException("Invalid integer in plist: " + text);
				}
				return;
			case "string":
			case "real":
			case "date":
				addValue(text.toString());
				return;
			case "true":
			case "false":
				addValue(Boolean.valueOf(qName));
				return;
			default:
				return;
			}
		}

		/** Adds a value to the open container (or makes it the root). */
		@SuppressWarnings("unchecked")
		private void addValue(Object value) {
			if (containers.isEmpty()) {
				root = value;
			} else if (containers.peek() instanceof Map) {
				((Map<String, Object>) containers.peek()).put(keys.peek(), value);
			} else {
				((List<Object>) containers.peek()).add(value);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void endDocument() throws SAXException {
			if (!(root instanceof Map)) {
				throw new SAXException("The report holds no plist dict");
			}
			List<?> files = asList(((Map<?, ?>) root).get("files"));
			for (Object diagnostic : asList(((Map<?, ?>) root).get("diagnostics"))) {
				Map<?, ?> values = (Map<?, ?>) diagnostic;
				Map<?, ?> location = (Map<?, ?>) values.get("location");
				String file = getFile(files, location);
				ArrayList<StatementPathElement> statementPath = new ArrayList<>();
				for (Object event : asList(values.get("path"))) {
					Map<?, ?> eventValues = (Map<?, ?>) event;
					if (!"event".equals(eventValues.get("kind"))) {
						continue;
					}
					Map<?, ?> eventLocation = (Map<?, ?>) eventValues.get("location");
					int line = getLine(eventLocation);
					String eventFile = getFile(files, eventLocation);
					HashSet<Integer> predecessors = new HashSet<>();
					if (!statementPath.isEmpty()) {
						predecessors.add(statementPath.size() - 1);
					}
					statementPath.add(new StatementPathElement(predecessors,
							new TextRegionLocation(eventFile, eventFile, -1, -1, line, line),
							String.valueOf(eventValues.get("message"))));
				}
				Object rule = values.get("check_name") != null ? values.get("check_name") : values.get("type");
				consumer.accept(String.valueOf(rule), String.valueOf(values.get("description")), file,
						getLine(location), statementPath);
			}
		}

		/** Returns the value as list (empty if absent). */
		private static List<?> asList(Object value) {
			if (value instanceof List) {
				return (List<?>) value;
			}
			return Collections.emptyList();
		}

		/** Returns the line of a location dict. */
		private static int getLine(Map<?, ?> location) {
			return ((Number) location.get("line")).intValue();
		}

		/** Returns the file of a location dict (an index into the files). */
		private static String getFile(List<?> files, Map<?, ?> location) {
			return String.valueOf(files.get(((Number) location.get("file")).intValue()));
		}
	}
}
