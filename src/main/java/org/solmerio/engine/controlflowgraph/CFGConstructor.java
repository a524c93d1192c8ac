package org.solmerio.engine.controlflowgraph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.VariableWrite.EVariableWriteType;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.ASolmeRioKey;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.analysis.ElementAnalyzerBase;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Builds the control flow graph of every method of the elements in a language with data flow
 * support from the element's shallow entities, and attaches the list of graphs to the element
 * under {@link #CFGS_KEY}.
 */
@ASolmeRioProcessor(description = "Builds the control flow graphs of the methods of each element.")
public class CFGConstructor extends ElementAnalyzerBase<ITokenResource, ITokenElement> {

	/** The key under which the control flow graphs are stored. */
	@ASolmeRioKey(description = "The control flow graphs of the methods.", type = "java.util.List")
	public static final String CFGS_KEY = "CFGs";

	/** The key under which the shallow entities of the element are stored (read by the false positive filters). */
	@ASolmeRioKey(description = "The shallow entities of the element.", type = "java.util.List")
	public static final String SHALLOW_ENTITIES_KEY = "ShallowEntities";

	/** The name of the graph of the statements outside methods (e.g. the main program of an ABAP report). */
	public static final String MAIN_PROGRAM_NAME = "main-program";

	/** The operators that assign a new value. */
	private static final Set<ETokenType> PLAIN_ASSIGNMENTS = EnumSet.of(ETokenType.EQ);

	/** The operators that assign a value computed from the old one. */
	private static final Set<ETokenType> COMPOUND_ASSIGNMENTS = EnumSet.of(ETokenType.PLUSEQ, ETokenType.MINUSEQ,
			ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.ANDEQ, ETokenType.OREQ,
			ETokenType.XOREQ);

	/** The tokens after which a "type name" pair declares a variable. */
	private static final Set<ETokenType> DECLARATION_ENDS = EnumSet.of(ETokenType.EQ, ETokenType.SEMICOLON,
			ETokenType.COLON, ETokenType.COMMA, ETokenType.RPAREN, ETokenType.IN);

	/** The configuration of the data flow analyses. */
	public DataflowConfiguration configuration = new DataflowConfiguration();

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return;
		}
		List<ShallowEntity> entities = element.getShallowEntities(getLogger());
		List<ControlFlowGraph> graphs = new ArrayList<>();
		if (entities != null) {
			collectMethodGraphs(entities, element.getLanguage(), graphs);
			List<ShallowEntity> mainProgram = entities.stream().filter(CFGConstructor::isStatementOrAttribute).toList();
			if (mainProgram.stream().anyMatch(entity -> entity.getType() == EShallowEntityType.STATEMENT)) {
				graphs.add(new GraphBuilder(MAIN_PROGRAM_NAME, Collections.emptyList(), mainProgram, mainProgram,
						element.getLanguage()).build());
			}
		}
		element.setValue(CFGS_KEY, graphs);
		element.setValue(SHALLOW_ENTITIES_KEY, entities);
	}

	/** Builds the graphs of all methods in the given entities (also in nested types). */
	private static void collectMethodGraphs(List<ShallowEntity> entities, ELanguage language,
			List<ControlFlowGraph> graphs) {
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.METHOD) {
				graphs.add(createGraph(entity, language));
			} else if (entity.getType() == EShallowEntityType.TYPE
					|| entity.getType() == EShallowEntityType.MODULE) {
				collectMethodGraphs(entity.getChildren(), language, graphs);
			}
		}
	}

	/** Builds the control flow graph of the given method. */
	public static ControlFlowGraph createGraph(ShallowEntity method, ELanguage language) {
		return new GraphBuilder(method.getName(), method.ownStartTokens(), method.getChildren(),
				Collections.singletonList(method), language).build();
	}

	/** Returns whether the entity is a statement or an attribute (a declaration such as ABAP's DATA or PARAMETERS). */
	private static boolean isStatementOrAttribute(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT || entity.getType() == EShallowEntityType.ATTRIBUTE;
	}

	/** {@inheritDoc} */
	@Override
	protected String[] getKeys() {
		return new String[] { CFGS_KEY, SHALLOW_ENTITIES_KEY };
	}

	/** Builds the graph of one method. */
	private static class GraphBuilder {

		/** The name of the method. */
		private final String name;

		/** The head tokens of the method (empty for a main program, whose root is synthetic). */
		private final List<IToken> head;

		/** The statements of the method. */
		private final List<ShallowEntity> body;

		/** The entities the graph is built from. */
		private final List<ShallowEntity> entities;

		/** The language. */
		private final ELanguage language;

		/** The id of the next node. */
		private int nextId = 0;

		/** The synthetic exit node. */
		private ControlFlowNode exit;

		/** The variables defined in the method. */
		private final Set<String> definedVariables = new LinkedHashSet<>();

		/** All variables read or written in the method. */
		private final Set<String> usedVariables = new HashSet<>();

		/** The enclosing loops and switches: the node "continue" goes to (null for a switch) and the nodes that break. */
		private final Deque<Jump> jumpTargets = new ArrayDeque<>();

		/** Constructor. */
		private GraphBuilder(String name, List<IToken> head, List<ShallowEntity> body, List<ShallowEntity> entities,
				ELanguage language) {
			this.name = name;
			this.head = head;
			this.body = body;
			this.entities = entities;
			this.language = language;
		}

		/** Builds the graph. */
		private ControlFlowGraph build() {
			ControlFlowNode root = new ControlFlowNode(nextId++, head, head.isEmpty(), false);
			exit = new ControlFlowNode(-1, Collections.emptyList(), true, false);
			for (String parameter : getParameters(head)) {
				definedVariables.add(parameter);
				root.getReadWriteInfo().addWrite(new VariableWrite(parameter, EVariableWriteType.EMPTY, null));
			}
			for (ControlFlowNode out : buildSequence(body, Collections.singleton(root))) {
				out.addSuccessor(exit);
			}
			ControlFlowGraph graph = new ControlFlowGraph(name, entities, root, exit);
			graph.getDefinedVariables().addAll(definedVariables);
			for (String variable : usedVariables) {
				if (!definedVariables.contains(variable)) {
					graph.getUsedGlobalVariables().add(variable);
				}
			}
			return graph;
		}

		/** Returns the parameter names in the (first) parameter list of a method head. */
		private static List<String> getParameters(List<IToken> head) {
			List<String> parameters = new ArrayList<>();
			int depth = 0;
			String last = null;
			boolean inDefaultValue = false;
			for (IToken token : head) {
				ETokenType type = token.getType();
				if (type == ETokenType.LPAREN) {
					depth++;
				} else if (depth == 1 && (type == ETokenType.RPAREN || type == ETokenType.COMMA)) {
					if (last != null) {
						parameters.add(last);
					}
					last = null;
					inDefaultValue = false;
					if (type == ETokenType.RPAREN) {
						break;
					}
				} else if (type == ETokenType.RPAREN) {
					depth--;
				} else if (depth == 1 && type == ETokenType.EQ) {
					inDefaultValue = true;
				} else if (depth == 1 && type == ETokenType.IDENTIFIER && !inDefaultValue) {
					last = token.getText();
				}
			}
			return parameters;
		}

		/** Builds the nodes of a statement sequence; returns the nodes that flow out of it. */
		private Set<ControlFlowNode> buildSequence(List<ShallowEntity> statements, Set<ControlFlowNode> in) {
			Set<ControlFlowNode> current = in;
			int i = 0;
			while (i < statements.size()) {
				ShallowEntity statement = statements.get(i);
				String subtype = String.valueOf(statement.getSubtype()).toLowerCase();
				if (!isStatementOrAttribute(statement)) {
					i++;
				} else if (subtype.equals("if")) {
					int end = i + 1;
					while (end < statements.size() && isElsePart(statements.get(end))) {
						end++;
					}
					current = buildIf(statements.subList(i, end), current);
					i = end;
				} else if (subtype.equals("try")) {
					int end = i + 1;
					while (end < statements.size() && isCatchPart(statements.get(end))) {
						end++;
					}
					current = buildTry(statements.subList(i, end), current);
					i = end;
				} else {
					current = buildStatement(statement, subtype, current);
					i++;
				}
			}
			return current;
		}

		/** Returns whether the statement continues an if. */
		private static boolean isElsePart(ShallowEntity statement) {
			String subtype = String.valueOf(statement.getSubtype()).toLowerCase();
			return subtype.equals("else") || subtype.equals("else if") || subtype.equals("elseif");
		}

		/** Returns whether the statement continues a try. */
		private static boolean isCatchPart(ShallowEntity statement) {
			String subtype = String.valueOf(statement.getSubtype()).toLowerCase();
			return subtype.equals("catch") || subtype.equals("finally");
		}

		/** Builds an if with its else-if and else parts. */
		private Set<ControlFlowNode> buildIf(List<ShallowEntity> parts, Set<ControlFlowNode> in) {
			Set<ControlFlowNode> outs = new LinkedHashSet<>();
			Set<ControlFlowNode> current = in;
			for (ShallowEntity part : parts) {
				if (String.valueOf(part.getSubtype()).equalsIgnoreCase("else")) {
					outs.addAll(buildSequence(part.getChildren(), current));
					current = null;
					break;
				}
				ControlFlowNode condition = createNode(part.ownStartTokens(), current);
				Set<ControlFlowNode> whenTrue = Collections.singleton(condition);
				Set<ControlFlowNode> whenFalse = Collections.singleton(condition);
				String nullChecked = getNullCheckedVariable(part.ownStartTokens());
				if (nullChecked != null) {
					boolean equalsNull = isNullEqualityCheck(part.ownStartTokens());
					whenTrue = Collections.singleton(createAssumeNode(condition, nullChecked, equalsNull));
					whenFalse = Collections.singleton(createAssumeNode(condition, nullChecked, !equalsNull));
				}
				outs.addAll(buildSequence(part.getChildren(), whenTrue));
				current = whenFalse;
			}
			if (current != null) {
				outs.addAll(current);
			}
			return outs;
		}

		/** Builds a try with its catch and finally parts. */
		private Set<ControlFlowNode> buildTry(List<ShallowEntity> parts, Set<ControlFlowNode> in) {
			Set<ControlFlowNode> tryIn = new LinkedHashSet<>(in);
			ControlFlowNode tryHead = createNode(parts.get(0).ownStartTokens(), in);
			Set<ControlFlowNode> outs = new LinkedHashSet<>(
					buildSequence(parts.get(0).getChildren(), Collections.singleton(tryHead)));
			Set<ControlFlowNode> mayThrow = new LinkedHashSet<>(tryIn);
			mayThrow.addAll(outs);
			for (ShallowEntity part : parts.subList(1, parts.size())) {
				if (String.valueOf(part.getSubtype()).equalsIgnoreCase("finally")) {
					outs = new LinkedHashSet<>(buildSequence(part.getChildren(), outs));
				} else {
					ControlFlowNode catchHead = createNode(part.ownStartTokens(), mayThrow);
					outs.addAll(buildSequence(part.getChildren(), Collections.singleton(catchHead)));
				}
			}
			return outs;
		}

		/** Builds any other statement. */
		private Set<ControlFlowNode> buildStatement(ShallowEntity statement, String subtype, Set<ControlFlowNode> in) {
			switch (subtype) {
			case "for":
			case "foreach":
			case "while":
			case "loop":
				ControlFlowNode head = createNode(statement.ownStartTokens(), in);
				return buildLoopBody(statement, head, head);
			case "do":
				ControlFlowNode doNode = createNode(statement.ownStartTokens(), in);
				Jump doJump = new Jump(doNode);
				jumpTargets.push(doJump);
				Set<ControlFlowNode> bodyOuts = buildSequence(statement.getChildren(), Collections.singleton(doNode));
				jumpTargets.pop();
				ControlFlowNode condition = createNode(statement.ownEndTokens(), bodyOuts);
				condition.addSuccessor(doNode);
				doJump.breaks.add(condition);
				return doJump.breaks;
			case "switch":
			case "case":
				return buildSwitch(statement, createNode(statement.ownStartTokens(), in));
			default:
				break;
			}
			if (statement.hasChildren()) {
				return buildSequence(statement.getChildren(), in);
			}
			List<List<IToken>> chain = splitChain(statement.includedTokens());
			Set<ControlFlowNode> current = in;
			for (List<IToken> part : chain.subList(0, chain.size() - 1)) {
				current = Collections.singleton(createNode(part, current));
			}
			ControlFlowNode node = createNode(chain.get(chain.size() - 1), current);
			ETokenType first = node.getTokens().isEmpty() ? null : node.getTokens().get(0).getType();
			if (first == ETokenType.RETURN || first == ETokenType.THROW) {
				node.addSuccessor(exit);
				return Collections.emptySet();
			}
			if ((first == ETokenType.BREAK || first == ETokenType.CONTINUE) && !jumpTargets.isEmpty()) {
				Jump jump = jumpTargets.peek();
				if (first == ETokenType.CONTINUE) {
					for (Jump target : jumpTargets) {
						if (target.continueTarget != null) {
							node.addSuccessor(target.continueTarget);
							break;
						}
					}
				} else {
					jump.breaks.add(node);
				}
				return Collections.emptySet();
			}
			return Collections.singleton(node);
		}

		/**
		 * Splits an ABAP chain statement (<code>PARAMETERS: a TYPE i, b TYPE i.</code>) into its statements, each the
		 * part before the colon with one part after it (up to its comma or dot); other statements stay whole.
		 */
		private List<List<IToken>> splitChain(List<IToken> tokens) {
			int colon = 0;
			while (language == ELanguage.ABAP && colon < tokens.size()
					&& tokens.get(colon).getType() != ETokenType.COLON) {
				colon++;
			}
			if (language != ELanguage.ABAP || colon == 0 || colon == tokens.size()) {
				return Collections.singletonList(tokens);
			}
			List<List<IToken>> statements = new ArrayList<>();
			List<IToken> current = new ArrayList<>(tokens.subList(0, colon));
			int depth = 0;
			for (IToken token : tokens.subList(colon + 1, tokens.size())) {
				ETokenType type = token.getType();
				depth += type == ETokenType.LPAREN ? 1 : type == ETokenType.RPAREN ? -1 : 0;
				current.add(token);
				if (depth == 0 && (type == ETokenType.COMMA || type == ETokenType.DOT)) {
					statements.add(current);
					current = new ArrayList<>(tokens.subList(0, colon));
				}
			}
			if (current.size() > colon) {
				statements.add(current);
			}
			return statements;
		}

		/** Builds the body of a loop whose head is given; returns the nodes leaving the loop. */
		private Set<ControlFlowNode> buildLoopBody(ShallowEntity loop, ControlFlowNode head, ControlFlowNode target) {
			Jump jump = new Jump(target);
			jumpTargets.push(jump);
			for (ControlFlowNode out : buildSequence(loop.getChildren(), Collections.singleton(head))) {
				out.addSuccessor(head);
			}
			jumpTargets.pop();
			jump.breaks.add(head);
			return jump.breaks;
		}

		/** Builds a switch: the head jumps to every case label. */
		private Set<ControlFlowNode> buildSwitch(ShallowEntity statement, ControlFlowNode head) {
			Jump jump = new Jump(null);
			jumpTargets.push(jump);
			Set<ControlFlowNode> current = Collections.emptySet();
			boolean hasDefault = false;
			for (ShallowEntity child : statement.getChildren()) {
				List<IToken> tokens = child.includedTokens();
				ETokenType first = tokens.isEmpty() ? null : tokens.get(0).getType();
				if (first == ETokenType.CASE || first == ETokenType.DEFAULT || first == ETokenType.WHEN) {
					hasDefault |= first == ETokenType.DEFAULT
							|| tokens.size() > 1 && tokens.get(1).getText().equalsIgnoreCase("others");
					current = new LinkedHashSet<>(current);
					current.add(head);
				}
				current = buildSequence(Collections.singletonList(child), current);
			}
			jumpTargets.pop();
			Set<ControlFlowNode> outs = new LinkedHashSet<>(current);
			outs.addAll(jump.breaks);
			if (!hasDefault) {
				outs.add(head);
			}
			return outs;
		}

		/** Creates a node for the given tokens, with its reads and writes, after the given nodes. */
		private ControlFlowNode createNode(List<IToken> tokens, Set<ControlFlowNode> predecessors) {
			ControlFlowNode node = new ControlFlowNode(nextId++, tokens, false, false);
			addReadsAndWrites(node, tokens);
			for (ControlFlowNode predecessor : predecessors) {
				predecessor.addSuccessor(node);
			}
			return node;
		}

		/** Creates an assume node after a null check: the variable is null or not on this branch. */
		private ControlFlowNode createAssumeNode(ControlFlowNode condition, String variable, boolean isNull) {
			ControlFlowNode node = new ControlFlowNode(nextId++, condition.getTokens(), true, true);
			node.getReadWriteInfo().addWrite(
					new VariableWrite(variable, isNull ? EVariableWriteType.NULL : EVariableWriteType.VALUE, null));
			condition.addSuccessor(node);
			return node;
		}

		/** Returns the variable compared with null in a condition (x == null, null != x), or null. */
		private static String getNullCheckedVariable(List<IToken> tokens) {
			for (int i = 1; i + 1 < tokens.size(); i++) {
				ETokenType type = tokens.get(i).getType();
				if (type != ETokenType.EQEQ && type != ETokenType.NOTEQ) {
					continue;
				}
				IToken before = tokens.get(i - 1);
				IToken after = tokens.get(i + 1);
				if (after.getType() == ETokenType.NULL_LITERAL && before.getType() == ETokenType.IDENTIFIER) {
					return before.getText();
				}
				if (before.getType() == ETokenType.NULL_LITERAL && after.getType() == ETokenType.IDENTIFIER) {
					return after.getText();
				}
			}
			return null;
		}

		/**
		 * Returns whether the comparison of a variable with null that {@link #getNullCheckedVariable(List)} finds is
		 * an equality (x == null).
		 */
		private static boolean isNullEqualityCheck(List<IToken> tokens) {
			for (int i = 1; i + 1 < tokens.size(); i++) {
				ETokenType type = tokens.get(i).getType();
				if (type != ETokenType.EQEQ && type != ETokenType.NOTEQ) {
					continue;
				}
				ETokenType before = tokens.get(i - 1).getType();
				ETokenType after = tokens.get(i + 1).getType();
				if (after == ETokenType.NULL_LITERAL && before == ETokenType.IDENTIFIER
						|| before == ETokenType.NULL_LITERAL && after == ETokenType.IDENTIFIER) {
					return type == ETokenType.EQEQ;
				}
			}
			return false;
		}

		/**
		 * Finds the writes (declarations with a value, assignments, increments) and reads (all
		 * other uses of plain identifiers that are no method names or types) in the tokens.
		 */
		private void addReadsAndWrites(ControlFlowNode node, List<IToken> tokens) {
			Set<Integer> writtenOnly = new HashSet<>();
			for (int i = 0; i < tokens.size(); i++) {
				if (!isVariableToken(tokens, i)) {
					continue;
				}
				String name = tokens.get(i).getText();
				ETokenType next = typeAt(tokens, i + 1);
				boolean declaration = isDeclaration(tokens, i);
				if (declaration) {
					definedVariables.add(name);
				}
				if (PLAIN_ASSIGNMENTS.contains(next) && typeAt(tokens, i + 2) != ETokenType.EQ) {
					node.getReadWriteInfo().addWrite(createWrite(name, tokens, i + 2));
					writtenOnly.add(i);
				} else if (COMPOUND_ASSIGNMENTS.contains(next) || next == ETokenType.PLUSPLUS
						|| next == ETokenType.MINUSMINUS || typeAt(tokens, i - 1) == ETokenType.PLUSPLUS
						|| typeAt(tokens, i - 1) == ETokenType.MINUSMINUS) {
					node.getReadWriteInfo().addWrite(new VariableWrite(name, EVariableWriteType.OTHER, null));
				} else if (declaration && (next == ETokenType.COLON || next == ETokenType.IN)) {
					node.getReadWriteInfo().addWrite(new VariableWrite(name, EVariableWriteType.OTHER, null));
					writtenOnly.add(i);
				} else if (declaration) {
					writtenOnly.add(i);
				}
				usedVariables.add(name);
			}
			for (int i = 0; i < tokens.size(); i++) {
				if (isVariableToken(tokens, i) && !writtenOnly.contains(i)) {
					node.getReadWriteInfo().addRead(tokens.get(i).getText());
				}
			}
		}

		/**
		 * Returns the write of the value starting at the given index. The value ends at a semicolon, a comma or the dot
		 * that ends an ABAP statement; a dot within the value (a member access) belongs to it.
		 */
		private static VariableWrite createWrite(String variable, List<IToken> tokens, int valueStart) {
			int valueEnd = valueStart;
			while (valueEnd < tokens.size() && tokens.get(valueEnd).getType() != ETokenType.SEMICOLON
					&& tokens.get(valueEnd).getType() != ETokenType.COMMA
					&& (tokens.get(valueEnd).getType() != ETokenType.DOT || valueEnd + 1 < tokens.size())) {
				valueEnd++;
			}
			if (valueEnd - valueStart == 1) {
				IToken value = tokens.get(valueStart);
				if (value.getType() == ETokenType.NULL_LITERAL) {
					return new VariableWrite(variable, EVariableWriteType.NULL, null);
				}
				if (value.getType() == ETokenType.IDENTIFIER) {
					return new VariableWrite(variable, EVariableWriteType.VARIABLE, value.getText());
				}
				if (value.getType().isLiteral()) {
					return new VariableWrite(variable, EVariableWriteType.VALUE, null);
				}
			}
			if (valueEnd > valueStart && tokens.get(valueStart).getType() == ETokenType.NEW) {
				return new VariableWrite(variable, EVariableWriteType.VALUE, null);
			}
			return new VariableWrite(variable, EVariableWriteType.OTHER, null);
		}

		/** Returns whether the identifier at the index names a variable (a receiver, no member, method or type). */
		private boolean isVariableToken(List<IToken> tokens, int i) {
			if (tokens.get(i).getType() != ETokenType.IDENTIFIER) {
				return false;
			}
			ETokenType previous = typeAt(tokens, i - 1);
			ETokenType next = typeAt(tokens, i + 1);
			boolean member = previous == ETokenType.DOT && typeAt(tokens, i - 2) != ETokenType.THIS;
			if (language == ELanguage.ABAP) {
				// a component (-> or =>) or the type name after TYPE
				member = previous == ETokenType.ARROW || previous == ETokenType.EQGT || previous == ETokenType.TYPE;
			}
			return !member && next != ETokenType.LPAREN && next != ETokenType.IDENTIFIER
					&& next != ETokenType.LT && next != ETokenType.LBRACK;
		}

		/** Returns whether the identifier at the index is declared there ("Type name", ABAP "DATA name"). */
		private boolean isDeclaration(List<IToken> tokens, int i) {
			ETokenType previous = typeAt(tokens, i - 1);
			if (language == ELanguage.ABAP) {
				return previous == ETokenType.DATA;
			}
			boolean afterType = previous == ETokenType.IDENTIFIER || previous == ETokenType.GT
					|| previous == ETokenType.RBRACK || (previous != null && previous.isKeyword()
							&& previous != ETokenType.RETURN && previous != ETokenType.NEW
							&& previous != ETokenType.THROW && previous != ETokenType.CASE);
			return afterType && DECLARATION_ENDS.contains(typeAt(tokens, i + 1));
		}

		/** Returns the type of the token at the index, or null outside the list. */
		private static ETokenType typeAt(List<IToken> tokens, int i) {
			if (i < 0 || i >= tokens.size()) {
				return null;
			}
			return tokens.get(i).getType();
		}
	}

	/** The target of jumps out of a loop or switch. */
	private static class Jump {

		/** The node "continue" goes to, null for a switch. */
		private final ControlFlowNode continueTarget;

		/** The nodes that leave the loop or switch. */
		private final Set<ControlFlowNode> breaks = new LinkedHashSet<>();

		/** Constructor. */
		private Jump(ControlFlowNode continueTarget) {
			this.continueTarget = continueTarget;
		}
	}
}
