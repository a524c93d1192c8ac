/*
 * Runs short samples in several languages through ScannerUtils.getTokens and the shallow parsers
 * from ShallowParserFactory. It asserts token types, texts, offsets and lines, and the tree of
 * shallow entities. Each parser test tokenizes code for one language, passes the tokens to
 * parseTopLevel and walks the resulting children by index. It compares their types, subtypes,
 * names, start and end lines and completion. The types helper reduces a token list to its types so
 * that whole sequences can be compared at once.
 */
package eu.galriro.check.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Tests the scanners and shallow parsers on small samples. */
public class ScannerAndShallowParserTest {

	/** Returns the token types of the text. */
	private static List<ETokenType> types(String text, ELanguage language) {
		// Keeps the scanner's order, with one type per token.
		return ScannerUtils.getTokens(text, language).stream().map(IToken::getType).collect(Collectors.toList());
	}

	/** Keywords, literals, operators, comments and positions per language family. */
	@Test
	public void testScanner() {
		// Tokens by index: 0 doc comment, 1 int, 2 x, 3 =, 4 0x1F, 5 semicolon, 6 the end-of-line
		// comment, 7 s, 8 =, 9 the string. Whitespace and newlines get no tokens.
		List<IToken> tokens = ScannerUtils.getTokens("/** doc */\nint x = 0x1F; // end\ns = \"a\\\"b\";", ELanguage.JAVA);
		assertEquals(ETokenType.DOCUMENTATION_COMMENT, tokens.get(0).getType());
		assertEquals(ETokenType.INT, tokens.get(1).getType());
		// int stands on the second line yet has line number 1, so token line numbers count from 0.
		assertEquals(1, tokens.get(1).getLineNumber());
		assertEquals(ETokenType.INTEGER_LITERAL, tokens.get(4).getType());
		assertEquals(ETokenType.END_OF_LINE_COMMENT, tokens.get(6).getType());
		// The escaped quote does not end the literal, whose text has six characters: quote, a,
		// backslash, quote, b, quote.
		assertEquals("\"a\\\"b\"", tokens.get(9).getText());
		// With six characters the end offset is the offset plus 5, so the end offset points at the
		// last character itself.
		assertEquals(tokens.get(9).getOffset() + 5, tokens.get(9).getEndOffset());

		// The whole include line is one token, std::f splits into identifier, scope and
		// identifier, and 'c' is a character literal.
		assertEquals(List.of(ETokenType.PREPROCESSOR_INCLUDE, ETokenType.IDENTIFIER, ETokenType.SCOPE,
				ETokenType.IDENTIFIER, ETokenType.CHARACTER_LITERAL), types("#include <a.h>\nstd::f 'c'", ELanguage.CPP));
		// In ABAP a line starting with * is a comment, ls_a-b stays one identifier, and a double
		// quote starts a comment to the end of the line.
		assertEquals(List.of(ETokenType.END_OF_LINE_COMMENT, ETokenType.DATA, ETokenType.IDENTIFIER,
				ETokenType.TYPE, ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.END_OF_LINE_COMMENT),
				types("* comment\nDATA ls_a-b TYPE i. \" end", ELanguage.ABAP));
		// The triple-quoted string spans the newline as a single literal.
		assertEquals(List.of(ETokenType.DEF, ETokenType.IDENTIFIER, ETokenType.STRING_LITERAL),
				types("def f '''a\nb'''", ELanguage.PYTHON));
		assertEquals(List.of(ETokenType.IDENTIFIER, ETokenType.ASSIGNMENT, ETokenType.TRADITIONAL_COMMENT),
				types("x := (* c *)", ELanguage.IEC61131));
		// Index 0 is the word see, so the inline tag is the second token.
		assertEquals(ETokenType.JAVADOC_INLINE_TAG, types("see {@link X}", ELanguage.JAVADOC).get(1));
		assertEquals(ELanguage.CPP, ELanguage.fromPath("src/a/B.hpp"));
	}

	/** Types, methods, attributes and nested statements of a C-like language. */
	@Test
	public void testBraceShallowParser() throws Exception {
		// Lines of the sample: 1 package, 2 annotation, 3 class, 4 attribute, 5 constructor, 6 to
		// 9 method run, 10 closing brace.
		String code = "package p;\n@Deprecated\nclass A {\n  private int x = 1;\n  A() { }\n"
				+ "  void run() {\n    if (x > 0) { x++; } else return;\n    switch (x) { case 1: break; default: }\n  }\n}";
		List<ShallowEntity> entities = ShallowParserFactory.createParser(ELanguage.JAVA)
				.parseTopLevel(ScannerUtils.getTokens(code, ELanguage.JAVA));
		// The package, the annotation and the class are three separate top-level entities, so the
		// class is at index 2.
		assertEquals(3, entities.size());
		ShallowEntity type = entities.get(2);
		assertEquals(EShallowEntityType.TYPE, type.getType());
		assertEquals("A", type.getName());
		assertEquals(List.of("attribute", "constructor", "method"),
				type.getChildren().stream().map(ShallowEntity::getSubtype).collect(Collectors.toList()));
		ShallowEntity method = type.getChildren().get(2);
		// Shallow entity lines count from 1 (run starts on the sixth line), unlike token line
		// numbers.
		assertEquals(6, method.getStartLine());
		assertEquals(9, method.getEndLine());
		ShallowEntity ifStatement = method.getChildren().get(0);
		assertEquals("if", ifStatement.getSubtype());
		// The if is marked continued because the unbraced else follows, and that else is its next
		// sibling.
		assertTrue(ifStatement.isContinued());
		assertEquals("else", method.getChildren().get(1).getSubtype());
		// The switch is the third child; break becomes a simple statement beside its case, not
		// inside it.
		assertEquals(List.of("case", "simple statement", "default"), method.getChildren().get(2).getChildren()
				.stream().map(ShallowEntity::getSubtype).collect(Collectors.toList()));
		// Every entity in the tree, at any depth, must be completed.
		assertFalse(ShallowEntityTraversalUtils.listAllEntities(entities).stream().anyMatch(e -> !e.isCompleted()));

		List<ShallowEntity> enumType = ShallowParserFactory.createParser(ELanguage.JAVA).parseTopLevel(
				ScannerUtils.getTokens("enum E {\n A(1), B(2);\n E(int x) { }\n int get() { return 1; }\n}", ELanguage.JAVA));
		assertEquals(List.of("enum literal", "enum literal", "constructor", "method"), enumType.get(0).getChildren()
				.stream().map(ShallowEntity::getSubtype).collect(Collectors.toList()));
		List<ShallowEntity> function = ShallowParserFactory.createParser(ELanguage.JAVASCRIPT).parseTopLevel(
				ScannerUtils.getTokens("function f() {\n const x = 1;\n}", ELanguage.JAVASCRIPT));
		assertEquals("local variable", function.get(0).getChildren().get(0).getSubtype());

		// The two opening braces are never closed, so the parser leaves an incomplete entity to
		// find.
		List<ShallowEntity> unclosed = ShallowParserFactory.createParser(ELanguage.CPP)
				.parseTopLevel(ScannerUtils.getTokens("void f() { if (a) {", ELanguage.CPP));
		assertFalse(ShallowEntityTraversalUtils.findIncompleteEntity(unclosed).isCompleted());
	}

	/** Blocks and statements of ABAP. */
	@Test
	public void testAbapShallowParser() throws Exception {
		// The implementation contains the method m, which contains an IF block closed by ENDIF.
		String code = "CLASS c IMPLEMENTATION.\n METHOD m.\n  IF a = 1.\n   WRITE a.\n  ENDIF.\n ENDMETHOD.\nENDCLASS.";
		List<ShallowEntity> entities = ShallowParserFactory.createParser(ELanguage.ABAP)
				.parseTopLevel(ScannerUtils.getTokens(code, ELanguage.ABAP));
		assertEquals(1, entities.size());
		assertEquals("class implementation", entities.get(0).getSubtype());
		ShallowEntity method = entities.get(0).getChildren().get(0);
		assertEquals(EShallowEntityType.METHOD, method.getType());
		assertEquals("m", method.getName());
		assertEquals("if", method.getChildren().get(0).getSubtype());
		assertTrue(method.isCompleted());

		// a group change (AT NEW) is a block up to ENDAT, an event (AT SELECTION-SCREEN) a statement
		String report = "LOOP AT t INTO w.\n AT NEW f.\n  WRITE w.\n ENDAT.\nENDLOOP.\nAT SELECTION-SCREEN.\nWRITE a.";
		List<ShallowEntity> statements = ShallowParserFactory.createParser(ELanguage.ABAP)
				.parseTopLevel(ScannerUtils.getTokens(report, ELanguage.ABAP));
		// Three entries: the LOOP block, the AT SELECTION-SCREEN event and the WRITE after it,
		// which the event does not take in.
		assertEquals(3, statements.size());
		// The AT NEW block is the loop's first child, and its only child is the WRITE statement.
		assertEquals(List.of("write"), statements.get(0).getChildren().get(0).getChildren().stream()
				.map(ShallowEntity::getName).collect(Collectors.toList()));
	}

	/** Indentation blocks of Python. */
	@Test
	public void testPythonShallowParser() throws Exception {
		// Lines: 1 import, 3 class, 4 def f, 5 if, 6 and 7 the parenthesized return, 8 return 0,
		// 10 def g, 11 pass.
		String code = "import os\n\nclass A(B):\n    def f(self, x):\n        if x:\n            return (1,\n 2)\n        return 0\n\ndef g():\n    pass\n";
		List<ShallowEntity> entities = ShallowParserFactory.createParser(ELanguage.PYTHON)
				.parseTopLevel(ScannerUtils.getTokens(code, ELanguage.PYTHON));
		assertEquals(List.of("import", "class", "function"),
				entities.stream().map(ShallowEntity::getSubtype).collect(Collectors.toList()));
		ShallowEntity method = entities.get(1).getChildren().get(0);
		assertEquals("f", method.getName());
		assertEquals(List.of("if", "simple statement"),
				method.getChildren().stream().map(ShallowEntity::getSubtype).collect(Collectors.toList()));
		assertEquals(7, method.getChildren().get(0).getEndLine());
		assertEquals("g", entities.get(2).getName());

		// a docstring over several lines, an async loop, and a class in the first line
		String second = "class A:\n    async def f(self):\n        \"\"\"doc\n        more\"\"\"\n"
				+ "        async for x in y:\n            pass\n        return x\ny = 1\n";
		entities = ShallowParserFactory.createParser(ELanguage.PYTHON)
				.parseTopLevel(ScannerUtils.getTokens(second, ELanguage.PYTHON));
		// The class begins on the very first line, and y = 1 at column 0 ends it and becomes a
		// top-level statement.
		assertEquals(List.of("class", "simple statement"),
				entities.stream().map(ShallowEntity::getSubtype).collect(Collectors.toList()));
		method = entities.get(0).getChildren().get(0);
		assertEquals("f", method.getName());
		assertEquals(List.of("simple statement", "async", "simple statement"),
				method.getChildren().stream().map(ShallowEntity::getSubtype).collect(Collectors.toList()));
	}

	/** Lines and blocks of Visual Basic. */
	@Test
	public void testVbShallowParser() throws Exception {
		// F is declared MustOverride with no body, so it is a single-line statement, while G runs
		// to End Sub.
		String code = "Public MustInherit Class A\n Public MustOverride Sub F()\n Public Sub G()\n  x = 1\n End Sub\nEnd Class";
		List<ShallowEntity> entities = ShallowParserFactory.createParser(ELanguage.VB)
				.parseTopLevel(ScannerUtils.getTokens(code, ELanguage.VB));
		assertEquals(1, entities.size());
		assertEquals(List.of("simple statement", "sub"), entities.get(0).getChildren().stream()
				.map(ShallowEntity::getSubtype).collect(Collectors.toList()));
		// End Class completes the class entity.
		assertTrue(entities.get(0).isCompleted());
	}
}
