package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.controlflowgraph.CFGConstructor;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.sourcecode.resource.TokenElement;

/** Runs a dataflow analysis on the first method of a small Java class, as the dataflow runner does. */
public class DataflowAnalysisTestUtils {

	/** Analyses the first method of the given Java code with the given filters and returns the findings. */
	public static List<Finding> analyze(String code, EDataflowAnalysis analysis, List<IFalsePositiveFilter> filters)
			throws Exception {
		TokenElement element = createElement("A.java", ELanguage.JAVA, code);
		List<ShallowEntity> entities = ShallowParserFactory.createParser(ELanguage.JAVA)
				.parseTopLevel(ScannerUtils.getTokens(code, ELanguage.JAVA));
		ControlFlowGraph cfg = CFGConstructor.createGraph(
				ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD).get(0),
				ELanguage.JAVA);

		analysis.createAnalysis().analyze(element, cfg, filters, new LoggerMock());
		List<Finding> findings = NodeUtils.getTypedList(element, DataflowAnalysisRunner.DATA_FLOW_FINDINGS_KEY,
				Finding.class);
		return findings == null ? Collections.emptyList() : findings;
	}

	/**
	 * Runs the CFGConstructor and the DataflowAnalysisRunner (with the filters of its language) on the given file, as
	 * the pipeline does, and returns the findings.
	 */
	public static List<Finding> analyzeFile(String path, ELanguage language, String code, EDataflowAnalysis analysis)
			throws Exception {
		TokenElement element = createElement(path, language, code);
		CFGConstructor constructor = new CFGConstructor();
		constructor.init(new ProcessorInfoMock(new LoggerMock()));
		constructor.setRoot(element);
		constructor.process();
		DataflowAnalysisRunner runner = new DataflowAnalysisRunner();
		runner.init(new ProcessorInfoMock(new LoggerMock()));
		runner.config = new DataflowConfiguration();
		runner.analysisType = analysis;
		runner.setRoot(element);
		runner.process();
		return NodeUtils.getTypedList(element, DataflowAnalysisRunner.DATA_FLOW_FINDINGS_KEY, Finding.class);
	}

	/** Creates the element of the given file. */
	private static TokenElement createElement(String path, ELanguage language, String code) {
		return new TokenElement(new InMemoryContentAccessor(path, code.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8, language, null) {
			/** {@inheritDoc} */
			@Override
			public TokenElement deepClone() {
				return this;
			}
		};
	}
}
