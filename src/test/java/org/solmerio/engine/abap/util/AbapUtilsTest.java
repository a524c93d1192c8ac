package org.solmerio.engine.abap.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.engine.resource.scope.memory.InMemoryContentAccessor;
import org.solmerio.engine.sourcecode.resource.TokenElement;

import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the location of class includes in a class main source ({@link AbapUtils#getLocationOfClassInclude}). */
public class AbapUtilsTest {

	/** The class main source: sections in lines 2-4, the method implementations in lines 9 and 11. */
	private static final String CLASS_SOURCE = "CLASS zcl_a DEFINITION PUBLIC.\n  PUBLIC SECTION.\n"
			+ "  PROTECTED SECTION.\n  PRIVATE SECTION.\n    METHODS one.\n    METHODS two.\nENDCLASS.\n"
			+ "CLASS zcl_a IMPLEMENTATION.\n  METHOD one.\n  ENDMETHOD.\n  METHOD two.\n  ENDMETHOD.\nENDCLASS.\n";

	/** A section include starts at its section, a method include (CM001, CM002, ...) at its method implementation. */
	@Test
	public void testLocationOfClassInclude() throws Exception {
		TokenElement element = new TokenElement(new InMemoryContentAccessor("ZP/CLAS/ZCL_A.abap",
				CLASS_SOURCE.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8, ELanguage.ABAP, null) {
			/** {@inheritDoc} */
			@Override
			public TokenElement deepClone() {
				return this;
			}
		};
		assertEquals(3, startLine(element, "CO"));
		assertEquals(9, startLine(element, "CM001"));
		assertEquals(11, startLine(element, "CM002"));
	}

	/** Returns the start line of the class include of the given type suffix in the element. */
	private static int startLine(TokenElement element, String suffix) throws Exception {
		return AbapUtils.getLocationOfClassInclude(element, "ZCL_A=========================" + suffix,
				new Log4jLoggerBridge(Logger.getLogger(AbapUtilsTest.class))).getRawStartLine();
	}
}
