/*
 * Reads an xUnit test report with XUnitFileReader and adds the one root node it returns to
 * rootNodes. The base class later walks that node to build test executions.
 */
package com.melnevo.index.report.parser;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.test.xunit.XUnitFileReader;
import org.solmerio.engine.resource.text.ITextElement;

/**
 * Test report parser for xUnit test reports, read with {@link XUnitFileReader}.
 */
public class XUnitReportParser extends TestReportParserBase {

    @Override
    protected void initializeReportReader(ITextElement reportElement) throws ReportParserException {
        XUnitFileReader reader = new XUnitFileReader();
        try {
            rootNodes.add(reader.process(reportElement));
        } catch (SolmeRioException e) {
            throw new ReportParserException(e);
        }
    }
}
