package org.solmerio.engine.abap.checks;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.check.CheckProcessor;

import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.sourcecode.resource.TokenContainer;
import org.solmerio.engine.sourcecode.resource.TokenElement;

/** Runs the ABAP {@link ObjectNamingCheck}, as the check processor runs it, with a naming rule for classes. */
public class ObjectNamingCheckTest {

	/** Registers the ABAP checks like the ABAP bundle does. */
	@BeforeClass
	public static void registerChecks() throws Exception {
		File classesRoot = new File(
				ObjectNamingCheck.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		CheckRegistry.getInstance().registerCheckClassDirectory(new File(classesRoot, "org/solmerio/engine/abap"));
	}

	/** A class in a package ZS... must be named ZCL_...; classes of other packages and other objects are free. */
	@Test
	public void testClassNamingRule() throws Exception {
		assertEquals(List.of("Object name 'ZFOO' violates naming rule 'ZCL_.*'"),
				run("ZROOT/ZSUB/CLAS/ZFOO.abap", "CLASS zfoo DEFINITION.\nENDCLASS."));
		assertEquals(List.of(), run("ZROOT/ZSUB/CLAS/ZCL_FOO.abap", "CLASS zcl_foo DEFINITION.\nENDCLASS."));
		assertEquals(List.of(), run("ZROOT/CLAS/ZFOO.abap", "CLASS zfoo DEFINITION.\nENDCLASS."));
		assertEquals(List.of(), run("ZROOT/ZSUB/PROG/ZFOO.abap", "REPORT zfoo."));
	}

	/** Runs the check on the ABAP file and returns the messages of its findings. */
	private static List<String> run(String uniformPath, String code) throws Exception {
		TokenElement element = new TokenElement(
				new InMemoryContentAccessor(uniformPath, code.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8, ELanguage.ABAP, null) {
			/** {@inheritDoc} */
			@Override
			public TokenElement deepClone() {
				return this;
			}
		};
		TokenContainer root = new TokenContainer("root");
		root.addChild(element);
		CheckProcessor processor = new CheckProcessor();
		processor.init(new ProcessorInfoMock(new Log4jLoggerBridge(Logger.getLogger(ObjectNamingCheckTest.class))));
		processor.addEnabledCheck(ObjectNamingCheck.class.getName());
		processor.options = "<check-options><check name=\"" + ObjectNamingCheck.class.getName()
				+ "\"><option name=\"Object Naming Rules\" value=\"CLAS;ZS.*;ZCL_.*\"/></check></check-options>";
		processor.setRoot(root);
		processor.process();
		List<String> messages = new ArrayList<>();
		for (Finding finding : NodeUtils.getTypedList(element, CheckProcessor.FINDINGS_KEY, Finding.class)) {
			messages.add(finding.getMessage());
		}
		return messages;
	}
}
