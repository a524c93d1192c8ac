package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Reads the packages whose paths changed since the last export
 * ({@link AbapGitImporterUtils#CHANGED_PACKAGE_PATHS_XML_FILE}).
 */
public class ChangedPackagePathsReader
		extends AbapExportXmlTableReaderBase<ChangedPackagePathsReader.EChangedPackageField> {

	/** The old and new paths of the changed packages. */
	private final PairList<String, String> fromToPaths = new PairList<>();

	/** Constructor. */
	public ChangedPackagePathsReader(String content) throws GitBridgeException {
		super(content, EChangedPackageField.class);
		readRecords();
	}

	/** {@inheritDoc} */
	@Override
	protected EChangedPackageField getRecordElement() {
		return EChangedPackageField.PACKAGE;
	}

	/** {@inheritDoc} */
	@Override
	protected void processRecord() {
		fromToPaths.add(getChildText(EChangedPackageField.SRC_PATH), getChildText(EChangedPackageField.DST_PATH));
	}

	/** Returns the old and new paths of the changed packages. */
	public PairList<String, String> getFromToPathsList() {
		return fromToPaths;
	}

	/** Returns whether packages changed. */
	public boolean hasChanges() {
		return !fromToPaths.isEmpty();
	}

	/** The columns of the table of changed packages. */
	public enum EChangedPackageField {

		/** The record element. */
		PACKAGE,

		/** The old path. */
		SRC_PATH,

		/** The new path. */
		DST_PATH
	}
}
