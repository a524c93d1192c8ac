/*
 * Reads a BullseyeCoverage XML report with a SAX handler and turns its probes into per-line
 * coverage for the statements and methods of each reported file. parseCoverageReport must run
 * first: it stores the handler and the retriever in fields that the later steps use, and
 * convertToImportInfos throws IllegalStateException without it. For each file whose path resolves,
 * entities are walked recursively. An entity with a probe on its start line takes its coverage
 * from that probe; otherwise it uses its parent's probe or, under an else, the probe of the
 * preceding if.
 */
package com.melnevo.service.upload.coverage;

import com.melnevo.service.upload.parser.ReportParserException;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableLineProcessor;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Parses XML reports produced by BullseyeCoverage.
 */
public class BullseyeReportParser extends CoverageReportParserBase {

	/** Handler holding the probes of the parsed report. */
	private BullseyeReportHandler reportHandler;

	/** Retriever for coverage info objects. */
	private LineCoverageInfoRetriever lineCoverageInfoRetriever;

	@Override
	protected void parseCoverageReport(String report, LineCoverageInfoRetriever lineCoverageInfoRetriever) throws ReportParserException {
		try {
			// The retriever is kept in a field because it is used later, in convertToImportInfos,
			// not during parsing.
			this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
			// A new handler is created per parse, so probes of an earlier report on a reused
			// instance are not carried over.
			reportHandler = new BullseyeReportHandler(getLogger());
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), reportHandler);
		} catch (SAXException | IOException e) {
			// SAX and I/O failures are both wrapped in the same ReportParserException.
			throw new ReportParserException(e);
		}
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// A null handler means parseCoverageReport has not run on this instance.
		if (reportHandler == null) {
			throw new IllegalStateException("Must parse report first");
		}
		for (String file : reportHandler.getFiles()) {
			importCoverage(file);
		}
		// The loop only writes coverage into the line infos; the superclass conversion is called
		// afterwards to produce the returned infos.
		return super.convertToImportInfos();
	}

	/** Traverse the entities in the file and add coverage information based on Bullseye probe data. */
	private void importCoverage(String file) throws StorageException {
		String resolvedPath = resolvePath(file);
		// Report files that the path index cannot match are skipped without logging.
		if (resolvedPath == null) {
			return;
		}
		TokenElementInfo tokenElement = getTokenElementInfo(resolvedPath);
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypes(tokenElement.getShallowEntities(), EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.METHOD))) {
			processEntity(resolvedPath, file, entity);
		}
	}

	/** Recursively process the given entity and each of its children. */
	private void processEntity(String uniformPath, String file, ShallowEntity entity) {
		// Probes are keyed by file and line, so an entity counts as probed only if a probe sits
		// exactly on its first line.
		BullseyeReportHandler.Probe probe = reportHandler.getProbe(file, entity.getStartLine());
		if (probe != null) {
			processWithOwnProbe(uniformPath, entity, probe);
		} else {
			processEntityWithoutOwnProbe(uniformPath, file, entity);
		}
		// Children are visited whether or not the parent had a probe, so each child gets its own
		// lookup.
		for (ShallowEntity childEntity : entity.getChildren()) {
			processEntity(uniformPath, file, childEntity);
		}
	}

	/** Get {@link ELineCoverage} for a probe belonging to a function (method) */
	private ELineCoverage getLineCoverageForFunction(BullseyeReportHandler.Probe functionProbe) {
		// Only FULL and NONE are handled for function probes; any other event is logged as an
		// error and counted as not covered.
		switch (functionProbe.getProbeEvent()) {
			case FULL:
				return ELineCoverage.FULLY_COVERED;
			case NONE:
				return ELineCoverage.NOT_COVERED;
		}
		getLogger().error("Unexpected probe event for function: " + functionProbe);
		return ELineCoverage.NOT_COVERED;
	}

	/** Get {@link ELineCoverage} for a probe belonging to a decision */
	private static ELineCoverage getLineCoverageForDecision(BullseyeReportHandler.Probe decisionProbe) {
		// For example, a decision probe with event TRUE marks the lines of an entity under that
		// decision as fully covered, while FALSE or NONE leaves them not covered.
		switch (decisionProbe.getProbeEvent()) {
			case FULL:
			case TRUE:
				return ELineCoverage.FULLY_COVERED;
		}
		return ELineCoverage.NOT_COVERED;
	}

	/** Get {@link ELineCoverage} for the else branch of an if, based on the probe of the if */
	private static ELineCoverage getLineCoverageForElse(BullseyeReportHandler.Probe ifProbe) {
		// This mirrors the decision case: the else branch counts as run when the if probe saw
		// FALSE or FULL.
		switch (ifProbe.getProbeEvent()) {
			case FULL:
			case FALSE:
				return ELineCoverage.FULLY_COVERED;
		}
		return ELineCoverage.NOT_COVERED;
	}

	/**
	 * Try to determine the coverage of an entity which has no own probe by looking at the probes
	 * of a parent, if-statement, or function
	 */
	private void processEntityWithoutOwnProbe(String uniformPath, String file, ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		// An entity without a parent has nothing to inherit coverage from, so it stays unrecorded.
		if (parent == null) {
			getLogger().error("No parent found for entity " + entity);
			return;
		}
		BullseyeReportHandler.Probe probe = reportHandler.getProbe(file, parent.getStartLine());
		LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.retrieve(uniformPath);
		// A parent probe of any kind other than FUNCTION or DECISION leaves the entity unrecorded.
		if (probe != null) {
			if (probe.getProbeKind() == BullseyeReportHandler.EProbeKind.FUNCTION) {
				addLineCoverage(lineCoverageInfo, entity, getLineCoverageForFunction(probe));
			} else if (probe.getProbeKind() == BullseyeReportHandler.EProbeKind.DECISION) {
				addLineCoverage(lineCoverageInfo, entity, getLineCoverageForDecision(probe));
			}
		} else if (parent.getSubtype().equals("else")) {
			ShallowEntity ifEntity = getPredecessor(parent);
			if (ifEntity == null) {
				getLogger().error("No predecessor found for else " + parent);
				return;
			}
			probe = reportHandler.getProbe(file, ifEntity.getStartLine());
			if (probe != null) {
				addLineCoverage(lineCoverageInfo, entity, getLineCoverageForElse(probe));
			}
		}

	}

	/** Returns the sibling directly before the given entity, or null if there is none. */
	private static ShallowEntity getPredecessor(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		if (parent != null) {
			List<ShallowEntity> siblings = parent.getChildren();
			for (int i = 0; i < siblings.size(); i++) {
				// The identity check finds this exact entity, and i > 0 excludes a first child,
				// which has no predecessor and yields null.
				if (siblings.get(i) == entity && i > 0) {
					return siblings.get(i - 1);
				}
			}
		}
		return null;
	}

	private void processWithOwnProbe(String uniformPath, ShallowEntity entity, BullseyeReportHandler.Probe probe) {
		LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.retrieve(uniformPath);
		if (probe.getProbeKind() == BullseyeReportHandler.EProbeKind.DECISION) {
			// For a decision, FULL gives fully covered and NONE gives not covered; any other
			// event, such as only TRUE or only FALSE, gives partially covered.
			switch (probe.getProbeEvent()) {
				case FULL:
					addLineCoverage(lineCoverageInfo, entity, ELineCoverage.FULLY_COVERED);
					break;
				case NONE:
					addLineCoverage(lineCoverageInfo, entity, ELineCoverage.NOT_COVERED);
					break;
				default:
					addLineCoverage(lineCoverageInfo, entity, ELineCoverage.PARTIALLY_COVERED);
			}
		} else if (probe.getProbeKind() == BullseyeReportHandler.EProbeKind.FUNCTION) {
			addLineCoverage(lineCoverageInfo, entity, getLineCoverageForFunction(probe));
		}
	}

	private static void addLineCoverage(LineCoverageInfo lineCoverageInfo, ShallowEntity entity, ELineCoverage coverage) {
		// The lines come from the C++ coverable-line logic, so only lines it treats as coverable
		// within the entity are written, all with the same value.
		for (int line : CoverableLineProcessor.determineLinesFromEntities(ELanguage.CPP, Collections.singleton(entity))) {
			lineCoverageInfo.addLineCoverage(line, coverage);
		}
	}

}
