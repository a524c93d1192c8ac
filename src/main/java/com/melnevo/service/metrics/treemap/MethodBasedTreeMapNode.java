package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.abap.UsageInfo;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A tree map node holding hierarchical data (e.g. files containing methods). Method nodes carry the region, the
 * method name, the {@link ETestGapState} and the execution count taken from a {@link UsageInfo}.
 */
@ExportToJavaScript
public class MethodBasedTreeMapNode extends TreeMapNodeBase<Void> {

	/** Represents the fact that no execution count is available. */
	public static final long NO_COUNT_AVAILABLE = -1;

	/**
	 * The start and end offsets of this region are what the serializer writes.
	 */
	private final OffsetBasedRegion region;

	private final Integer start = 0;

	private final Integer end = 0;

	private final String methodName;
	private final ETestGapState state;
	private long count;

	/**
	 * Creates a root node with an empty path.
	 */
	public MethodBasedTreeMapNode() {
		this("");
	}

	public MethodBasedTreeMapNode(String uniformPath) {
		// Container nodes get an empty region and name, zero area and the NA state. Because the
		// last argument is an ETestGapState, the count becomes NO_COUNT_AVAILABLE.
		this(uniformPath, new OffsetBasedRegion(0, 0), "", 0, ETestGapState.NA);
	}

	/**
	 * Creates a {@link MethodBasedTreeMapNode} with the given test gap state and no execution count.
	 */
	public MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double area,
			ETestGapState state) {
		this.uniformPath = uniformPath;
		this.region = region;
		this.methodName = methodName;
		this.area = area;
		this.state = state;
		// With this value the serializer leaves out the "count" key.
		this.count = NO_COUNT_AVAILABLE;
	}

	/**
	 * Creates a {@link MethodBasedTreeMapNode} whose test gap state is derived from the given execution count.
	 */
	public MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double area,
			long count) {
		this.uniformPath = uniformPath;
		this.region = region;
		this.methodName = methodName;
		this.area = area;
		this.count = count;
		// Only a count of exactly 0 means NOT_EXECUTED. Any other value is EXECUTED, including a
		// negative one such as NO_COUNT_AVAILABLE.
		if (count == 0) {
			this.state = ETestGapState.NOT_EXECUTED;
		} else {
			this.state = ETestGapState.EXECUTED;
		}
	}

	/** Adjusts the area of this node. */
	public void setArea(double area) {
		this.area = area;
	}

	/**
	 * Sets the execution count of this node.
	 */
	public void setCount(long count) {
		// The state is final, so changing the count here does not update it.
		this.count = count;
	}

	/** Returns the method name of this node. */
	public String getMethodName() {
		return methodName;
	}

	/** Flattens this as a string. */
	@Override
	public String getText() {
		// Gives, for example, the parent text followed by ":10-42", a platform line separator and
		// the method name.
		return super.getText() + ":" + region.getStart() + "-" + region.getEnd() + StringUtils.LINE_SEPARATOR + methodName;
	}

	/** Returns the uniform path of this node. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the x coordinate of this node. */
	public double getX() {
		return x;
	}

	/** Returns the y coordinate of this node. */
	public double getY() {
		return y;
	}

	/** Returns the width of this node. */
	public double getWidth() {
		return width;
	}

	/** Returns the height of this node. */
	public double getHeight() {
		return height;
	}

	/** Returns the test gap state of this node. */
	public ETestGapState getState() {
		return state;
	}

	/** Returns the {@link OffsetBasedRegion} for this node. */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/** Returns the execution count for this node. */
	public long getCount() {
		return count;
	}

	/**
	 * Traverses the current tree and adds a node for {@code uniformPath} if not already present.
	 *
	 * @param root
	 *            Node from which to start the search
	 * @param uniformPath
	 *            Path that identifies the resource, e.g. <code>foo/bar/Baz.java</code>
	 * @return Existing MethodBasedTreeMapNode for the given path or a new one if it did not exist yet.
	 */
	public static MethodBasedTreeMapNode findOrCreateNode(MethodBasedTreeMapNode root, String uniformPath) {
		String[] parts = UniformPathUtils.splitPath(uniformPath);
		MethodBasedTreeMapNode currentNode = root;
		for (String part : parts) {
			// This cast requires that every child in the tree is a MethodBasedTreeMapNode.
			MethodBasedTreeMapNode child = (MethodBasedTreeMapNode) currentNode.getChild(part);
			if (child == null) {
				// Each intermediate node stores its parent's path plus its own segment, so a
				// node's path always extends its parent's.
				String childUniformPath = UniformPathUtils.concatenate(currentNode.getUniformPath(), part);
				child = new MethodBasedTreeMapNode(childUniformPath);
				currentNode.addChild(child);
			}
			currentNode = child;
		}

		return currentNode;
	}

	/**
	 * Factory method to create a method based {@link MethodBasedTreeMapNode} from a {@link UsageInfo}.
	 *
	 * @param usageInfo the {@link UsageInfo} used to create the node.
	 */
	public static MethodBasedTreeMapNode createMethodNode(UsageInfo usageInfo) {
		String methodName = "";
		// Without method info the node keeps an empty name.
		if (usageInfo.getMethodInfo() != null) {
			methodName = usageInfo.getMethodInfo().getMethodName();
		}
		// The area is the region length, so longer methods take more space. The execution count
		// also decides the state.
		return new MethodBasedTreeMapNode(usageInfo.getUniformPath(), usageInfo.getAssociatedRegion(),
				methodName, usageInfo.getAssociatedRegion().getLength(), usageInfo.getExecutionCount());
	}
}
