package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A JavaScript source map with its generated file, original sources and
 * mappings.
 */
public class JavaScriptSourceMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String file;
	private final List<String> sources;
	private final String mappings;

	/**
	 * This stays null until setDecodedMapping is called. The utility methods read it without a
	 * null check.
	 */
	@Nullable
	private List<List<Base64DecodedSegment>> decodedMapping;

	JavaScriptSourceMap(String file, List<String> sources, String mappings) {
		this.file = file;
		this.sources = sources;
		this.mappings = mappings;
	}

	/***
	 * @return name of the generated file
	 */
	public String getFile() {
		return file;
	}

	/***
	 * @return list of the original source files
	 */
	public List<String> getSources() {
		return sources;
	}

	/***
	 * @return mappings as read from the source map.
	 */
	public String getMappings() {
		return mappings;
	}

	/***
	 * @return list of decoded Base64 mapping lines. Contains all mappings of the
	 *         generated file.
	 */
	public List<List<Base64DecodedSegment>> getDecodedMapping() {
		// The outer index is the zero-based generated line. Each inner list holds that line's
		// segments, and an empty segment is a null entry.
		return decodedMapping;
	}

	/** Sets the decoded mapping. */
	public void setDecodedMapping(List<List<Base64DecodedSegment>> decodedMapping) {
		this.decodedMapping = decodedMapping;
	}
}
