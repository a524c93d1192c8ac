/*
 * Checks that a method's calls are indexed under one key for all its overloads. One Java file is
 * put into an in-memory content index and marked as changed. MethodIndexSynchronizer runs first to
 * fill the method index. MethodCallIndexSynchronizer runs second and reads that same index, so the
 * two processes must run in this order.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import static org.junit.Assert.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the call indexes of the taint analysis, filled from the methods of the changed files. */
public class MethodCallIndexSynchronizerTest {

	/** The calls of a method are those made in any of its overloads. */
	@Test
	public void testCallsOfAllOverloads() throws Exception {
		TokenElementIndex contentIndex = new TokenElementIndex(new InMemoryStore());
		contentIndex.setValue("A.java", new TokenElementInfo("A.java", ELanguage.JAVA,
				"class A {\n void m() { a(); }\n void m(int i) { b(); }\n void a() {}\n void b() {}\n}",
				new ArrayList<>()));
		// The delta lists A.java as added or changed and removes nothing.
		KeyDelta delta = KeyDelta.fromStrings(List.of("A.java"), List.of());
		MethodIndex methodIndex = new MethodIndex(new InMemoryStore());
		MethodIndexSynchronizer methods = new MethodIndexSynchronizer();
		methods.init(new ProcessorInfoMock(new LoggerMock()));
		methods.setContent(contentIndex, delta);
		methods.methodIndex = methodIndex;
		methods.process();

		MethodCallIndexSynchronizer calls = new MethodCallIndexSynchronizer();
		calls.init(new ProcessorInfoMock(new LoggerMock()));
		calls.setContent(contentIndex, delta);
		// Shares the method index filled above.
		calls.methodIndex = methodIndex;
		calls.methodCallIndex = new MethodCallIndex(new InMemoryStore());
		calls.inverseMethodCallIndex = new MethodCallIndex(new InMemoryStore());
		calls.process();

		// The key carries no parameter types, so m() and m(int) both map to "A.java#m".
		List<String> called = calls.methodCallIndex.getValue("A.java#m");
		// containsAll allows further entries; on failure the message shows the actual list.
		assertTrue(called.toString(), called.containsAll(List.of("A.java#a", "A.java#b")));
	}
}
