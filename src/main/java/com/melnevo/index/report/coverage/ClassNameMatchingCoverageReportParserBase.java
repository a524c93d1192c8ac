package com.melnevo.index.report.coverage;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for parsers of coverage reports that name the covered files by the (package) path of their class, e.g.
 * <code>com/example/Foo.java</code>. Such a path is first resolved through the type index, by the qualified name of
 * the class it holds, which also finds source files stored outside a directory matching their package.
 */
public abstract class ClassNameMatchingCoverageReportParserBase extends CoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	protected Optional<String> resolvePath(String pathFromReport) throws StorageException {
		if (getTypeIndex() != null) {
			String typeName = toTypeName(pathFromReport);
			List<String> files = getTypeIndex().getFilesForTypes(Collections.singletonList(typeName)).get(0);
			if (files != null && files.size() == 1) {
				return Optional.of(files.get(0));
			}
		}
		return super.resolvePath(pathFromReport);
	}

	/**
	 * Returns the qualified name of the class stored at the given path, e.g. com.example.Foo. A name without path
	 * separator, such as the dotted class name of a JaCoCo report, is taken as it is.
	 */
	private static String toTypeName(String path) {
		String withoutExtension = path.replace('\\', '/');
		int dot = withoutExtension.lastIndexOf('.');
		int slash = withoutExtension.lastIndexOf('/');
		if (slash >= 0 && dot > slash) {
			withoutExtension = withoutExtension.substring(0, dot);
		}
		return StringUtils.stripPrefix(withoutExtension, "/").replace('/', '.');
	}
}
