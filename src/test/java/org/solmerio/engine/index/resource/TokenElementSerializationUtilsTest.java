package org.solmerio.engine.index.resource;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;

import org.junit.Test;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Tests writing a {@link TokenElementInfo} to a byte array and reading it back. */
public class TokenElementSerializationUtilsTest {

	/** A file whose text takes more than 65535 bytes is read back with its text and tokens. */
	@Test
	public void testLargeFileRoundTrip() throws Exception {
		String text = "class A {\n" + "\tint x;\n".repeat(9000) + "}\n";
		TokenElementInfo info = new TokenElementInfo("A.java", ELanguage.JAVA, text, new ArrayList<>());
		TokenElementInfo read = TokenElementSerializationUtils
				.deserializeTokenElementInfo(TokenElementSerializationUtils.serializeTokenElementInfo(info));
		assertEquals(text, read.getText());
		assertEquals(info.getTokens().size(), read.getTokens().size());
		assertEquals(9000, read.getShallowEntities().get(0).getChildren().size());
	}
}
