package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.xpath.ShallowEntityXPath;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Base class of all checks. The {@link CheckInstance} sets the {@link #context} of the element to
 * check before {@link #execute()} runs; the check reports findings through the create methods.
 */
public abstract class CheckImplementationBase {

	/** The context of the element being checked. */
	protected ICheckContext context;

	/** Sets the context. */
	/* package */void setContext(ICheckContext context) {
		this.context = context;
	}

	/** Called once after the options are set and before the check runs on any element. */
	public void initialize() throws CheckException {
		// no initialization by default
	}

	/** Runs the check on the element of the {@link #context}. */
	public abstract void execute() throws CheckException;

	/** Creates a finding for the whole element. */
	protected void createFinding(String message) {
		context.createFindingForElement(message);
	}

	/** Creates a finding for the given token. */
	protected void createFinding(String message, IToken token) throws CheckException {
		createFinding(message, token, token);
	}

	/** Creates a finding from the first to the last of the given tokens. */
	protected void createFinding(String message, IToken startToken, IToken endToken) throws CheckException {
		context.createFindingForOffsets(message, startToken.getOffset(), endToken.getEndOffset());
	}

	/** Creates a finding for the given entity. */
	protected void createFinding(String message, ShallowEntity entity) throws CheckException {
		context.createFindingForOffsets(message, entity.getStartOffset(), entity.getEndOffset());
	}

	/** Creates a finding for the given 1-based line. */
	protected void createFinding(String message, int line) throws CheckException {
		createFinding(message, line, line);
	}

	/** Creates a finding for the given 1-based lines (inclusive) of the filtered content. */
	protected void createFinding(String message, int startLine, int endLine) throws CheckException {
		context.createFindingForLines(message, startLine, endLine);
	}

	/** Creates a finding for the first line of the given entity. */
	protected void createFindingOnFirstLine(String message, ShallowEntity entity) throws CheckException {
		context.createFindingForLines(message, entity.getStartLine(), entity.getStartLine());
	}

	/** Selects the entities matching the XPath expression from the root of the (filtered) tree. */
	protected List<ShallowEntity> select(String xPathExpression) throws CheckException {
		return select(context.getRootEntity(), xPathExpression);
	}

	/** Selects the entities matching the XPath expression, with the given entity as context. */
	protected List<ShallowEntity> select(ShallowEntity entity, String xPathExpression) throws CheckException {
		return ShallowEntityXPath.select(entity, xPathExpression);
	}
}
