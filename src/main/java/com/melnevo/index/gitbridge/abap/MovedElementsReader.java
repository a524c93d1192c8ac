package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;

/** Reads the elements moved to other packages since the last export ({@link AbapGitImporterUtils#MOVED_ELEMENTS_XML_FILE}). */
public class MovedElementsReader extends AbapExportXmlTableReaderBase<MovedElementsReader.EMovedElementField> {

	/** The moves. */
	private final List<ElementMove> moves = new ArrayList<>();

	/** Constructor. */
	public MovedElementsReader(String content) throws GitBridgeException {
		super(content, EMovedElementField.class);
		readRecords();
	}

	/** {@inheritDoc} */
	@Override
	protected EMovedElementField getRecordElement() {
		return EMovedElementField.MOVED;
	}

	/** {@inheritDoc} */
	@Override
	protected void processRecord() {
		moves.add(new ElementMove(readElementName(EMovedElementField.OBJ_NAME, EMovedElementField.OBJECT),
				getChildText(EMovedElementField.SRC_PATH), getChildText(EMovedElementField.DST_PATH)));
	}

	/** Returns the moves. */
	public List<ElementMove> getMoves() {
		return moves;
	}

	/** Returns whether there are moves. */
	public boolean hasMoves() {
		return !moves.isEmpty();
	}

	/** The columns of the table of moved elements. */
	public enum EMovedElementField {

		/** The record element. */
		MOVED,

		/** The name of the element. */
		OBJ_NAME,

		/** The type of the element. */
		OBJECT,

		/** The package path the element was in. */
		SRC_PATH,

		/** The package path the element is in now. */
		DST_PATH
	}
}
