package com.melnevo.index.testgap.plsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnevo.index.testgap.MethodInfoIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the HProf method mappings that {@link HProfMethodMappingSynchronizer} keeps for PL/SQL files. */
public class HProfMethodMappingSynchronizerTest {

	/** Path of the package specification. */
	private static final String SPEC = "db/accounts.pks";

	/** Path of the package body. */
	private static final String BODY = "db/accounts.pkb";

	/**
	 * A package body's methods are mapped to their regions; they stay mapped while the specification of the same
	 * unit, in its own file, changes or is deleted, and go with the body.
	 */
	@Test
	public void testBodyMappingsSurviveChangesOfSpecification() throws Exception {
		TokenElementIndex contentIndex = new TokenElementIndex(new InMemoryStore());
		String body = "CREATE OR REPLACE PACKAGE BODY accounts AS\n  PROCEDURE deposit(amount NUMBER) IS\n  BEGIN\n"
				+ "    NULL;\n  END deposit;\nEND accounts;\n/\n";
		contentIndex.setValue(BODY, createElement(BODY, body, 7, 20, true));
		contentIndex.setValue(SPEC, createElement(SPEC,
				"CREATE OR REPLACE PACKAGE accounts AS\n  PROCEDURE deposit(amount NUMBER);\nEND accounts;\n/\n",
				6, 13, false));
		HProfMethodMappingIndex mappingIndex = new HProfMethodMappingIndex(new InMemoryStore());

		synchronize(contentIndex, mappingIndex, KeyDelta.fromStrings(List.of(BODY, SPEC), List.of()));
		String methodId = mappingIndex.getValue("ACCOUNTS#DEPOSIT");
		assertEquals(BODY, MethodInfoIndex.getUniformPath(methodId));
		assertEquals(body.indexOf("PROCEDURE"), MethodInfoIndex.getRegion(methodId).getStart());

		synchronize(contentIndex, mappingIndex, KeyDelta.fromStrings(List.of(SPEC), List.of()));
		assertEquals(methodId, mappingIndex.getValue("ACCOUNTS#DEPOSIT"));
		synchronize(contentIndex, mappingIndex, KeyDelta.fromStrings(List.of(), List.of(SPEC)));
		assertEquals(methodId, mappingIndex.getValue("ACCOUNTS#DEPOSIT"));

		synchronize(contentIndex, mappingIndex, KeyDelta.fromStrings(List.of(), List.of(BODY)));
		assertNull(mappingIndex.getValue("ACCOUNTS#DEPOSIT"));
	}

	/**
	 * Creates the element of a PL/SQL file whose package holds the method "deposit" from the start token to before
	 * the end token: with a statement before its closing "END deposit;" as its body, or as a declaration. The
	 * entities are built here, as no shallow parser reads PL/SQL.
	 */
	private static TokenElementInfo createElement(String path, String text, int methodStart, int methodEnd,
			boolean withBody) {
		List<IToken> tokens = new ArrayList<>(
				new TokenElementInfo(path, ELanguage.PLSQL, text, new ArrayList<>()).getTokens());
		List<ShallowEntity> statements = new ArrayList<>();
		if (withBody) {
			statements.add(new ShallowEntity(EShallowEntityType.STATEMENT, "simple statement", null, tokens,
					methodEnd - 5, methodEnd - 3, true, false, List.of()));
		}
		ShallowEntity method = new ShallowEntity(EShallowEntityType.METHOD, "procedure", "deposit", tokens,
				methodStart, methodEnd, true, false, statements);
		return new TokenElementInfo(path, ELanguage.PLSQL, text, new ArrayList<>(), new ArrayList<>(), tokens,
				List.of(new ShallowEntity(EShallowEntityType.MODULE, "package", "accounts", tokens, 0, tokens.size(),
						true, false, List.of(method))));
	}

	/** Runs the synchronizer over the delta. */
	private static void synchronize(TokenElementIndex contentIndex, HProfMethodMappingIndex mappingIndex,
			KeyDelta delta) throws Exception {
		HProfMethodMappingSynchronizer synchronizer = new HProfMethodMappingSynchronizer();
		synchronizer.init(new ProcessorInfoMock(new LoggerMock()));
		synchronizer.setContentStoreAndDelta(contentIndex, delta);
		synchronizer.mappingIndex = mappingIndex;
		synchronizer.process();
	}
}
