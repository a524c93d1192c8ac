package org.solmerio.engine.resource.text;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.base.ITextFilter;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.clone.DeepCloneException;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * A text element read through a content accessor, optionally filtered by a text filter.
 */
public class TextElement implements ITextElement {

	/** The accessor of the content. */
	private final IContentAccessor accessor;

	/** The encoding of the content. */
	private final Charset encoding;

	/** The filter, or <code>null</code>. */
	private final ITextFilter filter;

	/** The values stored by analyses. */
	private final Map<String, Object> values = new HashMap<>();

	/** The unfiltered text, read on first use. */
	private String unfilteredText;

	/** The offset transformer of the filter deletions, created on first use. */
	private StringOffsetTransformer transformer;

	/** The filtered text, created on first use. */
	private String filteredText;

	/** Constructor for an unfiltered element. */
	public TextElement(IContentAccessor accessor, Charset encoding) {
		this(accessor, encoding, null);
	}

	/** Constructor. */
	public TextElement(IContentAccessor accessor, Charset encoding, ITextFilter filter) {
		this.accessor = accessor;
		this.encoding = encoding;
		this.filter = filter;
	}

	/** Copy constructor for cloning: values are copied, the content is shared. */
	protected TextElement(TextElement other) {
		this(other.accessor, other.encoding, other.filter);
		values.putAll(other.values);
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return getUniformPath();
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return UniformPathUtils.getElementName(getUniformPath());
	}

	/** {@inheritDoc} */
	@Override
	public String getUniformPath() {
		return accessor.getUniformPath();
	}

	/** {@inheritDoc} */
	@Override
	public String getLocation() {
		return accessor.getLocation();
	}

	/** {@inheritDoc} */
	@Override
	public ITextResource[] getChildren() {
		return new ITextResource[0];
	}

	/** {@inheritDoc} */
	@Override
	public Object getValue(String key) {
		return values.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String key, Object value) {
		values.put(key, value);
	}

	/** Returns the keys of the stored values. */
	public Set<String> getValueKeys() {
		return values.keySet();
	}

	/** {@inheritDoc} */
	@Override
	public TextElement deepClone() throws DeepCloneException {
		return new TextElement(this);
	}

	/** {@inheritDoc} */
	@Override
	public String getUnfilteredTextContent() throws SolmeRioException {
		if (unfilteredText == null) {
			unfilteredText = new String(accessor.getContent(), encoding);
		}
		return unfilteredText;
	}

	/** {@inheritDoc} */
	@Override
	public String getTextContent() throws SolmeRioException {
		if (filteredText == null) {
			filteredText = getTransformer().filterString(getUnfilteredTextContent());
		}
		return filteredText;
	}

	/** Returns the transformer of the filter deletions. */
	private StringOffsetTransformer getTransformer() throws SolmeRioException {
		if (transformer == null) {
			List<Deletion> deletions = Collections.emptyList();
			if (filter != null) {
				deletions = filter.getDeletions(getUnfilteredTextContent(), getUniformPath());
			}
			transformer = new StringOffsetTransformer(deletions);
		}
		return transformer;
	}

	/** {@inheritDoc} */
	@Override
	public IContentAccessor createRelativeAccessor(String relativePath) throws SolmeRioException {
		return accessor.createRelative(relativePath);
	}

	/** {@inheritDoc} */
	@Override
	public int getFilteredOffset(int unfilteredOffset) throws SolmeRioException {
		return getTransformer().getFilteredOffset(unfilteredOffset);
	}

	/** {@inheritDoc} */
	@Override
	public int getUnfilteredOffset(int filteredOffset) throws SolmeRioException {
		return getTransformer().getUnfilteredOffset(filteredOffset);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isFilteredOffset(int unfilteredOffset) throws SolmeRioException {
		return getTransformer().isFilteredOffset(unfilteredOffset);
	}

	/** {@inheritDoc} */
	@Override
	public int convertFilteredOffsetToLine(int filteredOffset) throws SolmeRioException {
		return new LineOffsetConverter(getTextContent()).getLine(filteredOffset);
	}

	/** {@inheritDoc} */
	@Override
	public int convertUnfilteredOffsetToLine(int unfilteredOffset) throws SolmeRioException {
		return new LineOffsetConverter(getUnfilteredTextContent()).getLine(unfilteredOffset);
	}

	/** {@inheritDoc} */
	@Override
	public int convertUnfilteredLineToOffset(int line) throws SolmeRioException {
		String text = getUnfilteredTextContent();
		LineOffsetConverter converter = new LineOffsetConverter(text);
		if (line > converter.getLineCount()) {
			return text.length();
		}
		return converter.getOffset(Math.max(1, line));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getUniformPath();
	}
}
