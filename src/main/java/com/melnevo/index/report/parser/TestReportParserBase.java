package com.melnevo.index.report.parser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.node.SolmeRioNodeBase;
import org.solmerio.engine.commons.node.ISolmeRioNode;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalTestExecutionConstants;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.TextElementUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Base class for ReportParser of test reports. Implementations only need to trigger the parsing and initialize a
 * corresponding report reader that will result in the |rootNodes| of the base class. No further implementations are
 * necessary.
 */
public abstract class TestReportParserBase extends ReportParserBase {

    /**
     * Separates the state from an optional explanation. For example, "failure: expected 1" has
     * state "failure" and message "expected 1".
     */
    private static final String TEST_RESULT_ERROR_MESSAGE_SEPARATOR = ":";

    /** Which execution states should result in an error message. */
    private static final EnumSet<ETestExecutionResult> UNSUCCESSFUL_TEST_STATES = EnumSet
            .of(ETestExecutionResult.ERROR, ETestExecutionResult.FAILURE, ETestExecutionResult.SKIPPED);

    /** Key of any generic test result report entry possibly containing the name of the test suite */
    protected static final String REPORT_NAME_KEY = "report-name";

    /** List of root nodes of an abstract test report from the default reader */
    protected List<SolmeRioNodeBase> rootNodes = new ArrayList<>();

    /** Prefix to add to the uniform path */
    private String pathPrefix = "tests";

    /** List of all test executions found from the report */
    private List<ExternalAnalysisImportInfo<?>> allTestsFromReport = new ArrayList<>();


    // ------------------------------------------- RESET ------------------------------------------

    @Override
    protected void resetState() {
        // Both lists are replaced, so results from a previous report never mix with the next one.
        allTestsFromReport = new ArrayList<>();
        rootNodes = new ArrayList<>();
    }

    @Override
    public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {

        // Reset and init state
        resetState();
        // The subclass reads this element and adds its roots to rootNodes. The element is named by
        // the content's MD5 plus ".xml".
        initializeReportReader(TextElementUtils.createInMemoryTextElement(Digester.createMD5Digest(report) + ".xml", report));
    }

    /**
     * Given a {@link ITextElement} representing a test report, this method
     * add all roots to |rootNodes|.
     */
    protected abstract void initializeReportReader(ITextElement reportElement) throws ReportParserException;

    @Override
    protected ExternalAnalysisImportInfos convertToImportInfos() {
        // parse root nodes of generic test reader
        for (SolmeRioNodeBase root : rootNodes) {
            // Results from all roots are collected into one list.
            traverseReport(root);
        }

        return new ExternalAnalysisImportInfos(allTestsFromReport);
    }

    /**
     * Traverse the nodes of given type and map to {@link ExternalAnalysisImportInfoTestExecution} for every
     * test element found.
     */
    private void traverseReport(ISolmeRioNode currentNode) {
        // Only leaves become test executions; inner nodes are just descended into.
        if (currentNode.hasChildren()) {
            for (ISolmeRioNode childNode : currentNode.getChildren()) {
                traverseReport(childNode);
            }
        } else {
            // A leaf without a parent is a root with no children, meaning the report contained no
            // tests. It is only warned about, using the report name if present and the node id
            // otherwise.
            if (currentNode.getParent() == null) {
                // current element is the only element, which must be the execution summary
                getLogger().warn("Obtained empty test report: " + NodeUtils.getStringValue
                        (currentNode, REPORT_NAME_KEY, currentNode.getId()));
            } else {
                try {
                    // A test that cannot be converted is logged and skipped, so the remaining
                    // tests are still imported.
                    allTestsFromReport.add(createTestExecution(currentNode));
                } catch (SolmeRioException e) {
                    getLogger().error("Failed to create external analysis import info from " + currentNode.toString
                            () + ": " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Creates a test execution from the test result and execution time defined in the given {@link ISolmeRioNode}.
     * If possible, an error message is added to the test result to explain the probable cause.
     */
    private ExternalAnalysisImportInfoTestExecution createTestExecution(ISolmeRioNode node) throws SolmeRioException {
        // The path is the execution prefix, then pathPrefix ("tests" by default), a separator and
        // the node id, then cleaned.
        String
                uniformPath =
                UniformPathUtils.cleanPath(ExternalTestExecutionConstants.TEST_EXECUTIONS_PATH_PREFIX + pathPrefix +
                        UniformPathUtils.SEPARATOR + node.getId());
        String resultString = NodeUtils.getStringValue(node, "test result");
        ETestExecutionResult testExecutionResult = determineTestExecutionResult(resultString);
        return new ExternalAnalysisImportInfoTestExecution(uniformPath,
                new TestExecution(node.getName(), NodeUtils.getDoubleValue(node, "execution time"),
                        testExecutionResult, parseErrorMessage(testExecutionResult, resultString)));
    }

    /**
     * Copies the part after the "state: " string into the error message, but only in the case of an actual error.
     * If the result string has no separator, the whole result string is used as error message.
     *
     * @return the error message or null if the test was successful
     */
    protected String parseErrorMessage(ETestExecutionResult result, String resultString) {
        // Passed tests carry no message. Only ERROR, FAILURE and SKIPPED get one.
        if (!UNSUCCESSFUL_TEST_STATES.contains(result)) {
            return null;
        }
        int separatorIndex = resultString.indexOf(TEST_RESULT_ERROR_MESSAGE_SEPARATOR);
        if (separatorIndex >= 0) {
            // Takes the text after the first colon, trimmed, so later colons stay in the message.
            // For example, "failure: a: b" gives "a: b".
            return resultString.substring(separatorIndex + 1, resultString.length()).trim();
        }
        // Without a colon, the whole result string becomes the message.
        return resultString;
    }

    /**
     * Maps the given result string to a {@link ETestExecutionResult} enum value. Uses the fact that the first
     * part of the result string requires a match to be successful to prevent errors due to mismatch of the optional
     * explanation. Also ignores case. Defaults to {@link ETestExecutionResult#ERROR} if no match can be
     * found.
     */
    private static ETestExecutionResult determineTestExecutionResult(String resultString) {
        resultString = resultString.toLowerCase();

        // if the test result is more than the state, it was printed after the status, followed by a colon
        int separatorIndex = resultString.indexOf(TEST_RESULT_ERROR_MESSAGE_SEPARATOR);
        if (separatorIndex > -1) {
            // Only the part before the first colon is matched, so the explanation cannot spoil the
            // match. For example, "Failure: boom" becomes "failure", which maps to FAILURE.
            resultString = resultString.substring(0, separatorIndex);
        }

        // parse the state
        ETestExecutionResult enumValue = EnumUtils.valueOfIgnoreCase(ETestExecutionResult.class, resultString);
        // An unrecognized state falls through to ERROR below.
        if (enumValue != null) {
            return enumValue;
        }

        // Assume a test did run, but no more information could be gathered. Must be an error case.
        return ETestExecutionResult.ERROR;
    }

    // ----------------------------------------- SETTER -----------------------------------------

    public void setPathPrefix(String pathPrefix) {
        // resetState does not touch the prefix, so it applies to all later reports parsed by this
        // instance.
        this.pathPrefix = pathPrefix;
    }
}
