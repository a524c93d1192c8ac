package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.abap.UniqueAbapElementName;

/** Reads the elements deleted since the last export ({@link AbapGitImporterUtils#DELETED_ELEMENTS_XML_FILE}). */
public class DeletedElementsReader extends AbapExportXmlTableReaderBase<DeletedElementsReader.EDeletedElementField> {

	/** The deleted elements. */
	private final List<UniqueAbapElementName> deletedObjects = new ArrayList<>();

	/** Constructor. */
	public DeletedElementsReader(String content) throws GitBridgeException {
		super(content, EDeletedElementField.class);
		readRecords();
	}

	/** {@inheritDoc} */
	@Override
	protected EDeletedElementField getRecordElement() {
		return EDeletedElementField.DELETED;
	}

	/** {@inheritDoc} */
	@Override
	protected void processRecord() {
		deletedObjects.add(readElementName(EDeletedElementField.OBJ_NAME, EDeletedElementField.OBJECT));
	}

	/** Returns the deleted elements. */
	public List<UniqueAbapElementName> getDeletedObjects() {
		return deletedObjects;
	}

	/** The columns of the table of deleted elements. */
	public enum EDeletedElementField {

		/** The record element. */
		DELETED,

		/** The name of the element. */
		OBJ_NAME,

		/** The type of the element. */
		OBJECT
	}
}
