/*
 * Reads a PC-lint XML report with XStream into a PcLintDocTag and later turns its messages into
 * line findings. Two layouts are accepted: a doc root holding message elements, or a results root
 * holding issue elements that the wrapping constructor converts to Message objects. parseReport
 * only stores the parsed report in a field. collectFindings then resolves each message's file to a
 * uniform path and adds one finding per message, so it relies on parseReport having run first.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Report importer for PC Lint reports in XML format.
 */
public class PCLintReportParser extends FindingCollectingReportParserBase {

	/** The parsed report */
	private PcLintDocTag report;

	/**
	 * Nothing to clear because parseReport overwrites the report field each time.
	 */
	@Override
	protected void resetState() {
	}

	@Override
	public void parseReport(String reportString, Optional<String> reportPath) throws ReportParserException {
		try {
			// The layout is chosen by whether the literal text "<results>" appears anywhere;
			// otherwise the doc layout is assumed.
			if (reportString.contains("<results>")) {
				report = new PcLintDocTag(XmlSerializationUtils.deserializeFromXML(reportString,
						FlexeLintResultTag.class));

			} else {
				report = XmlSerializationUtils.deserializeFromXML(reportString, PcLintDocTag.class);
			}
		} catch (IOException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		// The message list stays null when no entries were read, including when the results layout
		// had no issue elements, so there is nothing to collect.
		if (report.message == null) {
			return;
		}
		for (Message message : report.message) {
			Optional<String> uniformPath = resolvePath(message.file);
			// Messages whose file cannot be resolved to a uniform path are skipped without a
			// finding or log entry.
			if (!uniformPath.isPresent()) {
				continue;
			}
			// The numeric message code becomes the finding type, e.g. code 534 gives "534" with
			// the tool name "pclint".
			DetachedFinding finding = createLineFinding(message.line, uniformPath.get(), String.valueOf(message.code),
					"pclint", message.desc);
			addFindingForPath(uniformPath.get(), finding);
		}
	}

	/** XML tag declaration */
	@XStreamAlias("doc")
	private static class PcLintDocTag {
		/** Corresponding issue/message entries */
		@XStreamImplicit
		public List<Message> message;

		public PcLintDocTag(FlexeLintResultTag flexeLintTag) {
			// With no issue entries the message list is left null, which collectFindings checks
			// for.
			if (flexeLintTag.issue != null) {
				this.message = CollectionUtils.map(flexeLintTag.issue, Message::new);
			}
		}
	}

	/** XML tag declaration */
	@XStreamAlias("message")
	private static class Message {
		/** @see DetachedFinding#uniformPath */
		public String file;

		/** @see DetachedFinding#startLine */
		public int line;

		/** @see DetachedFinding#category */
		public String type;

		/** @see DetachedFinding#type */
		public int code;

		/** @see DetachedFinding#message */
		public String desc;

		/**
		 * Maps the results layout onto the doc layout; the issue's number becomes the message
		 * code.
		 */
		public Message(Issue issue) {
			this.file = issue.file;
			this.line = issue.line;
			this.type = issue.type;
			this.code = issue.number;
			this.desc = issue.desc;
		}

		@Override
		public String toString() {
			return "Message [file=" + file + ", line=" + line + ", type=" + type + ", code=" + code + ", desc=" + desc
					+ "]";
		}
	}

	/**
	 * XML tag declaration
	 * 
	 * An entry for the FlexeLint results
	 **/
	@XStreamAlias("results")
	static private class FlexeLintResultTag {
		/**
		 * Implicit list: issue elements sit directly under results without a wrapping collection
		 * element.
		 */
		@XStreamImplicit
		public List<Issue> issue;
	}

	/** XML tag declaration */
	@XStreamAlias("issue")
	private static class Issue {
		/** @see DetachedFinding#uniformPath */
		@XStreamAsAttribute
		public String file;

		/** @see DetachedFinding#startLine */
		@XStreamAsAttribute
		public int line;

		/** @see DetachedFinding#category */
		@XStreamAsAttribute
		public String type;

		/** @see DetachedFinding#message */
		@XStreamAsAttribute
		public String desc;

		/** @see DetachedFinding#type */
		@XStreamAsAttribute
		public int number;

		@Override
		public String toString() {
			return "Issue [file=" + file + ", line=" + line + ", type=" + type + ", desc=" + desc + ", number="
					+ number + "]";
		}
	}
}
