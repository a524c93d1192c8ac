package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The content of a {@link MethodMatchRegion}: the tokens of the method's entity. The entity itself is not stored;
 * after loading it is found again by its path (the child indexes from the file's top-level entities).
 */
public class MethodMatchRegionContent extends MatchRegionContent {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The path of child indexes leading to the method's entity. */
	private final int[] pathToEntity;

	/** The method's entity; null after loading until set again. */
	private transient ShallowEntity entity;

	/** Constructor. */
	public MethodMatchRegionContent(ShallowEntity entity, int[] pathToEntity, ELanguage language) {
		super(entity.includedTokens(), language);
		this.entity = entity;
		this.pathToEntity = pathToEntity;
	}

	/** Returns the method's entity, or null if not set after loading. */
	public ShallowEntity getEntity() {
		return entity;
	}

	/** Sets the method's entity. */
	public void setEntity(ShallowEntity entity) {
		this.entity = entity;
	}

	/** Returns the path of child indexes leading to the method's entity. */
	public int[] getPathToEntity() {
		return pathToEntity;
	}
}
