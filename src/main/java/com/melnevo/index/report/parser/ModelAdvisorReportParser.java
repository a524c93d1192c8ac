package com.melnevo.index.report.parser;

import com.melnevo.index.configuration.tools.EModelAdvisorCheck;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Report importer for MATLAB Model Advisor reports which themselves are in HTML
 * format.
 */
public class ModelAdvisorReportParser extends FindingCollectingReportParserBase {

	/**
	 * Prefix for the Model Advisor "SID" (System Identification Number) as used in
	 * location entries.
	 */
	private static final String USE_SID_PREFIX = "USE_SID:";

	/**
	 * Only hrefs containing this marker are taken as links to a specific model item.
	 */
	private static final String MODEL_LINK_INDICATOR = "hilite";

	/** CSS class attribute value for the model advisor checks that failed. */
	private static final String MODEL_ADVISOR_CLASS_FAILED_CHECK = "FailedCheck";

	/** CSS class attribute value for the model advisor warnings. */
	private static final String MODEL_ADVISOR_CLASS_WARNING_CHECK = "WarningCheck";

	/** CSS class attribute value for the model advisor check headings. */
	private static final String MODEL_ADVISOR_CLASS_CHECK_HEADING = "CheckHeading";

	/** Model Advisor substitution for underscores in location HREF references. */
	private static final String MODEL_ADVISOR_UNDERSCORE_IN_PATH_REPLACEMENT = "zs";

	/** Model Advisor substitution for forward slashes in location HREF references. */
	private static final String MODEL_ADVISOR_SLASH_IN_PATH_REPLACEMENT = "zf";

	/**
	 * If the locations of the findings cannot be found in the report, then parsing
	 * the report might still be possible by taking the name of the model from the
	 * title of the HTML web page.
	 */
	private QualifiedNameLocation defaultLocation = null;

	/**
	 * Collects all findings that have been read. Is later parsed to add findings to
	 * their uniform paths.
	 */
	List<ModelAdvisorFinding> findings = new ArrayList<>();

	@Override
	protected void resetState() {
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		// XML parsing fails on these HTML-only entities and on unclosed br tags, so they are
		// rewritten first.
		String content = escapeAndCorrectHtml(report);

		try {
			Document htmlDocument = XMLUtils.parse(new InputSource(new StringReader(content)));
			// collectFindings falls back to this location for references it cannot resolve. It is
			// null when the title names no resolvable model.
			defaultLocation = extractDefaultLocation(htmlDocument);
			List<Element> divElements = XMLUtils
					.elementNodes(htmlDocument.getElementsByTagName(EHTMLElement.DIV.getName()));
			// The class attribute must equal the value exactly, so a div carrying several classes
			// is not matched.
			for (Element divElement : divElements) {

				String classValue = divElement.getAttribute(EHTMLAttribute.CLASS.getName());
				if (MODEL_ADVISOR_CLASS_FAILED_CHECK.equals(classValue)) {
					// Failed checks list their items in a table, while warnings list them as
					// links.
					parseCheck(divElement, true);
				} else if (MODEL_ADVISOR_CLASS_WARNING_CHECK.equals(classValue)) {
					parseCheck(divElement, false);
				}
			}
		} catch (IOException | SAXException e) {
			throw new ReportParserException("Unable to parse Model Advisor report", e);
		}
	}

	/**
	 * Extracts the name of the model from the <code>title</code> HTML tag. The
	 * model name is expected between single quotes.
	 */
	private QualifiedNameLocation extractDefaultLocation(Document htmlDocument) {
		NodeList titleElements = htmlDocument.getElementsByTagName(EHTMLElement.TITLE.getName());
		if (titleElements.getLength() > 0) {
			String title = titleElements.item(0).getTextContent();
			int indexOfQuotation = title.indexOf('\'');
			// For example, the title "Report for 'foo'" gives the model name "foo". A quote at
			// index 0 is not accepted.
			if (indexOfQuotation > 0 && title.lastIndexOf('\'') > indexOfQuotation) {
				String modelName = title.substring(indexOfQuotation + 1, title.lastIndexOf('\''));
				String uniformPath = getUniformPath(modelName);
				if (uniformPath != null) {
					// An empty block id makes the finding point at the model as a whole.
					return new QualifiedNameLocation("", uniformPath, uniformPath);
				}
			}
		}
		getLogger().warn(
				"Unable to extract the default location for findings based on the <title> tag of the HTML report. Finding collection may be incomplete.");
		return null;
	}

	/** Parses a single Model Advisor check. */
	private void parseCheck(Element divElement, boolean checkIsFailed) {
		String checkId = parseCheckId(divElement);
		// Unknown check ids are logged and the whole check is skipped.
		EModelAdvisorCheck check = EModelAdvisorCheck.getCheck(checkId);

		if (check != null) {
			if (checkIsFailed) {
				parseIncompatibleModelItemsFromTable(check, divElement);
			} else {
				parseIncompatibleModelItemsFromLinks(check, divElement);
			}
		} else {
			getLogger().warn("Unsupported check: " + checkId);
		}
	}

	/**
	 * Parses the incompatible model items that are listed as a table. Each table
	 * row consists of a link and a short message explaining the warning.
	 */
	private void parseIncompatibleModelItemsFromTable(EModelAdvisorCheck check, Element divElement) {
		List<Element> tableElements = XMLUtils
				.elementNodes(divElement.getElementsByTagName(EHTMLElement.TABLE.getName()));
		if (tableElements.isEmpty()) {
			getLogger().error("No locations found for check '" + check.getName() + "'");
			return;
		}
		// When there are several tables, the whole check is skipped rather than picking one of
		// them.
		if (tableElements.size() > 1) {
			getLogger().error("Expected exactly one <table> element but found " + tableElements.size());
			return;
		}

		List<Element> trElements = XMLUtils.getNamedChildren(tableElements.get(0), EHTMLElement.TR.getName());
		for (Element trElement : trElements) {
			List<Element> tdElements = XMLUtils.getNamedChildren(trElement, EHTMLElement.TD.getName());
			if (tdElements.isEmpty()) {
				// ignore header
			} else if (tdElements.size() != 2) {
				getLogger().error("Found a table with " + tdElements.size() + " columns, but expected 2");
			} else {
				// The first cell must hold the link to the model item, and the text of the second
				// cell becomes the finding message.
				Element aElement = XMLUtils.getNamedChild(tdElements.get(0), EHTMLElement.A.getName());
				if (aElement == null) {
					getLogger().error("The location of the model item is not linked");
				} else {
					findings.add(new ModelAdvisorFinding(check, aElement.getAttribute(EHTMLAttribute.HREF.getName()),
							tdElements.get(1).getTextContent()));
				}
			}
		}
	}

	/**
	 * Parses the incompatible model items that are directly listed as links
	 */
	private void parseIncompatibleModelItemsFromLinks(EModelAdvisorCheck check, Element divElement) {

		boolean specificLocationFound = false;
		String message = check.getName();

		// search for links that point to a more detailed location
		List<Element> aElements = XMLUtils.elementNodes(divElement.getElementsByTagName(EHTMLElement.A.getName()));
		for (Element aElement : aElements) {
			String href = aElement.getAttribute(EHTMLAttribute.HREF.getName());
			if (href.contains(MODEL_LINK_INDICATOR)) {
				// Each matching link gives its own finding, with the check name as the message.
				findings.add(new ModelAdvisorFinding(check, href, message));
				specificLocationFound = true;
			}
		}

		// if no link was found then point to the model instead
		if (!specificLocationFound) {
			// Adds one finding for the check even when there are no item links. Its location is
			// resolved later in collectFindings.
			findings.add(new ModelAdvisorFinding(check, "", message));
		}
	}

	/**
	 * Parses a {@link QualifiedNameLocation} from a string as provided in the
	 * Model Advisor report.
	 * <p>
	 * <ul>
	 * <li>Null is returned if no location could be found in the string or if the
	 * model file cannot be found.
	 * </ul>
	 */
	private QualifiedNameLocation parseLocation(String modelAdvisorLink) {
		// Only the text after the last space is treated as the item reference.
		String modelItem = StringUtils.getLastPart(modelAdvisorLink, ' ');
		if (modelItem.startsWith(USE_SID_PREFIX)) {
			return parseSidLocation(modelItem.substring(USE_SID_PREFIX.length()));
		}
		String model = null;
		String blockId = "";
		// Decodes the href encoding. For example, "modelzfsubzsblock" becomes "model/sub_block".
		modelItem = modelItem.replaceAll(MODEL_ADVISOR_UNDERSCORE_IN_PATH_REPLACEMENT, "_");
		modelItem = modelItem.replaceAll(MODEL_ADVISOR_SLASH_IN_PATH_REPLACEMENT, "/");
		int indexOfFirstSlash = modelItem.indexOf('/');
		// The check is > 0, so a leading slash does not count. In that case the whole string is
		// the model name and the block id stays empty.
		if (indexOfFirstSlash > 0) {
			model = modelItem.substring(0, indexOfFirstSlash);
			blockId = modelItem;
		} else {
			model = modelItem;
		}
		String uniformPath = getUniformPath(model);
		if (uniformPath != null) {
			// For example, "model/sub_block" with the stored name "Model" becomes
			// "Model/sub_block".
			blockId = fixModelNameInBlockId(uniformPath, blockId);
			return new QualifiedNameLocation(blockId, uniformPath, uniformPath);
		}
		return null;
	}

	/**
	 * Replaces the model name in the {@code blockId} with the name of the model
	 * loaded from {@code uniformPath}
	 */
	private String fixModelNameInBlockId(String uniformPath, String blockId) {
		// If the model cannot be loaded, the block id is kept unchanged.
		String realModelName = getModelName(uniformPath);
		if (realModelName == null) {
			return blockId;
		}
		int indexOfFirstSlash = blockId.indexOf('/');
		if (indexOfFirstSlash > 0) {
			return realModelName + blockId.substring(indexOfFirstSlash);
		}
		return realModelName;
	}

	/** Loads a Simulink model. */
	private SimulinkModel loadModel(String uniformPath) {
		// Without a binary element index, no model can be loaded and callers fall back to the
		// names from the report.
		if (binaryElementIndex == null) {
			return null;
		}

		SimulinkModelBuilder builder = null;
		try {
			byte[] binaryModel = binaryElementIndex.getValue(uniformPath);
			if (binaryModel == null) {
				getLogger().warn("Unknown model " + uniformPath);
				return null;
			}
			builder = new SimulinkModelBuilder(new ByteArrayInputStream(binaryModel), getLogger(), uniformPath,
					uniformPath);
			SimulinkModel model = builder.buildModel();
			return model;
		} catch (SimulinkModelBuildingException | StorageException | IOException e) {
			getLogger().warn("Unable to load model " + uniformPath, e);
			return null;
		} finally {
			// The builder is closed on every path, including load failures.
			if (builder != null) {
				FileSystemUtils.close(builder);
			}
		}
	}

	/**
	 * Returns the name of the corresponding model as used for the model artifact in
	 * the uniform path
	 */
	private String getModelName(String uniformPath) {
		SimulinkModel model = loadModel(uniformPath);
		if (model != null) {
			return model.getParameter("Name");
		}
		return null;
	}

	/**
	 * Parses a {@link QualifiedNameLocation} from a string as provided in the
	 * Model Advisor report. The reference is a unique internal (for this one
	 * report) id (SID)
	 */
	private QualifiedNameLocation parseSidLocation(String path) {
		// SIDs look like this: core:3233408
		String model = null;
		String blockId = "";
		// Splits at the last colon. For example, "core:3233408" gives model "core" and SID
		// "3233408".
		int separatorIndex = path.lastIndexOf(':');
		if (separatorIndex > 0) {
			model = path.substring(0, separatorIndex);
			blockId = getBlockId(model, path.substring(separatorIndex + 1));
		} else {
			getLogger().warn("Cannot extract the SID from '" + path + "' because there is no seperator ':'");
			// The whole string is used as the model name and the block id stays empty.
			model = path;
		}

		String uniformPath = getUniformPath(model);
		if (uniformPath != null) {
			return new QualifiedNameLocation(blockId, uniformPath, uniformPath);
		}
		return null;
	}

	/** Returns the corresponding block id for a given SID */
	private String getBlockId(String modelName, String sid) {
		String uniformPath = getUniformPath(modelName);
		if (uniformPath == null) {
			return "";
		}

		SimulinkModel model = loadModel(uniformPath);
		if (model == null) {
			return "";
		}

		// Takes the first block in depth-first order whose SID matches. No match gives "", which
		// means the whole model.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (sid.equals(block.getParameter("SID"))) {
				return fixModelNameInBlockId(uniformPath, block.getId());
			}
		}
		return "";
	}

	/**
	 * Parses the check id from a single Model Advisor check.
	 *
	 * @return null if no id could be found.
	 */
	private static String parseCheckId(Element divElement) {
		List<Element> spanElements = XMLUtils
				.elementNodes(divElement.getElementsByTagName(EHTMLElement.SPAN.getName()));
		for (Element spanElement : spanElements) {
			String classValue = spanElement.getAttribute(EHTMLAttribute.CLASS.getName());
			if (MODEL_ADVISOR_CLASS_CHECK_HEADING.equals(classValue)) {
				// The first span with class CheckHeading in the div supplies the id, trimmed.
				return spanElement.getTextContent().trim();
			}
		}
		return null;
	}

	/**
	 * Replaces the &nbsp; and &sigma; entities with character references and
	 * closes &lt;br&gt; tags.
	 */
	private static String escapeAndCorrectHtml(String report) {
		// XML does not define these named entities, but numeric character references are valid.
		String content = report.replaceAll("&nbsp;", "&#160;");
		content = content.replaceAll("&sigma;", "&#x3C3;");
		content = content.replaceAll("<br>", "<br />");
		return content;
	}

	/**
	 * Returns the uniform path for a given name of a simulink model. Returns null
	 * if the path cannot be resolved uniquely or it cannot be resolved at all.
	 */
	private String getUniformPath(String model) {
		try {
			// Tries the name as given first, then the name with each Simulink file extension.
			Optional<String> uniformPath = resolvePath(model);
			if (uniformPath.isPresent()) {
				return uniformPath.get();
			}
			// The simple name probably does not have an extension
			for (String extension : ELanguage.SIMULINK.getFileExtensions()) {
				uniformPath = resolvePath(model + "." + extension);
				if (uniformPath.isPresent()) {
					return uniformPath.get();
				}
			}
			return null;
		} catch (StorageException e) {
			// Storage errors are logged and treated like an unresolved path.
			getLogger().error("Cannot get uniform path for model '" + model + "'.", e);
			return null;
		}
	}

	@Override
	protected void collectFindings() {
		for (ModelAdvisorFinding finding : findings) {
			// References that cannot be resolved fall back to the default location. If that is
			// null too, the finding is dropped.
			QualifiedNameLocation location = parseLocation(finding.getMatlabReference());
			if (location == null) {
				location = defaultLocation;
			}
			if (location != null) {
				addFindingForPath(location.getUniformPath(),
						new DetachedFinding(finding.getCheck().getName(), "Model Advisor", finding.getMessage(),
								location));
			}
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.MODEL_ADVISOR, analysisProfile, projectName);
	}

	/** Technical finding class for a Model Advisor instance. */
	private class ModelAdvisorFinding {

		/** The id and message of the check */
		private EModelAdvisorCheck check;

		/** A matlab hyperlink reference */
		private String matlabReference;

		/** A short description of the finding */
		private String message;

		/** Constructor. */
		public ModelAdvisorFinding(EModelAdvisorCheck check, String matlabReference, String message) {
			this.check = check;
			this.matlabReference = matlabReference;
			this.message = message;
		}

		/** @see #check */
		public EModelAdvisorCheck getCheck() {
			return check;
		}

		/** @see #matlabReference */
		public String getMatlabReference() {
			return matlabReference;
		}

		/** @see #message */
		public String getMessage() {
			return message;
		}
	}
}
