package org.solmerio.engine.index.dependencies.java;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.ShallowEntityTypeExtractorBase;
import org.solmerio.engine.java.library.JavaLibrary;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts the fully qualified names of the Java types of a file (nested types
 * as "pkg.Outer.Inner"), the names that {@link JavaDependencyExtractor} resolves.
 */
public class JavaTypeExtractor extends ShallowEntityTypeExtractorBase {

	/** The package of the currently processed file. */
	private String packageName;

	/** Constructor. */
	public JavaTypeExtractor() {
		super(ELanguage.JAVA);
	}

	/** {@inheritDoc} */
	@Override
	public List<ITypeExtractor.Type> extractTypes(String uniformPath, String content) throws SolmeRioException {
		packageName = JavaLibrary.getPackageName(content);
		return super.extractTypes(uniformPath, content);
	}

	/** {@inheritDoc} */
	@Override
	protected List<ITypeExtractor.Type> extractTypes(List<ShallowEntity> entities) {
		List<ITypeExtractor.Type> types = new ArrayList<>();
		addTypes(entities, packageName, types);
		return types;
	}

	/** Adds the types among the entities (and nested in them) below the given prefix. */
	private static void addTypes(List<ShallowEntity> entities, String prefix, List<ITypeExtractor.Type> types) {
		for (ShallowEntity entity : entities) {
			String childPrefix = prefix;
			if (entity.getType() == EShallowEntityType.TYPE && entity.getName() != null) {
				childPrefix = StringUtils.isEmpty(prefix) ? entity.getName() : prefix + "." + entity.getName();
				types.add(new ITypeExtractor.Type(childPrefix));
			}
			addTypes(entity.getChildren(), childPrefix, types);
		}
	}
}
