package com.melnevo.service.testgap.upload;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.service.AnalysedProjectRule;

/** SAP SCOV: a profile with it is accepted, and its upload service refuses projects without it. */
public class AbapCoverageUploadServiceTest {

	/** The server and its project (Java, without SCOV). */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.created();

	/** The SCOV profile passes the consistency check; an upload to a project without SCOV fails its precondition. */
	@Test
	public void testScovProfileAndUpload() throws Exception {
		String profile = project.getServer().call("GET", "analysis-profiles/Java", "admin:admin", null).body
				.replace("\"languages\":[\"JAVA\"],\"tools\":[", "\"languages\":[\"ABAP\"],\"tools\":[\"SAP_SCOV\",")
				.replace("\"name\":\"Java\"", "\"name\":\"SCOV\"");
		assertEquals("success", project.getServer().call("PUT", "analysis-profiles/SCOV", "admin:admin", profile).body);
		String report = "<asx:abap><asx:values><TAB><item><OBJNAME>ZREPORT</OBJNAME><TYPE>FORM</TYPE><NAME>RUN</NAME>"
				+ "<CLASS></CLASS><PB_CNT_CUM>3</PB_CNT_CUM></item></TAB></asx:values></asx:abap>";
		assertEquals(412, project.getServer().upload("POST", "p/p/abap-scov-upload?t=default:HEAD", "admin:admin",
				"report", "scov.xml", report.getBytes(StandardCharsets.UTF_8)).status);
	}
}
