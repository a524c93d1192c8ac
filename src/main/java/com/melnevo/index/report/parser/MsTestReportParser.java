/*
 * Reads an MS Test report with TrxFileReader and appends the resulting node to the inherited
 * rootNodes list, rethrowing reader errors as ReportParserException.
 */
package com.melnevo.index.report.parser;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.test.mstest.TrxFileReader;
import org.solmerio.engine.resource.text.ITextElement;

/**
 * {@link ReportParser} for Visual Studio MS Test reports.
 */
public class MsTestReportParser extends TestReportParserBase {

	@Override
	protected void initializeReportReader(ITextElement reportElement) throws ReportParserException {
		TrxFileReader reader = new TrxFileReader();
		try {
			rootNodes.add(reader.process(reportElement));
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

}
