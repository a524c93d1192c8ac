package com.melnevo.service.testgap.table;

import com.melnevo.service.metrics.table.SinglePathDescriptor;
import com.melnevo.service.metrics.table.TableEntryBase;

import java.util.List;

import org.solmerio.engine.index.resource.utils.EResourceType;

/** Entry in table of test gap figures for a single path. */
public class TgaTableEntry extends TableEntryBase<TgaValueEntry> {

	/** Constructor. */
	public TgaTableEntry(String relativePath, List<TgaValueEntry> values, EResourceType resourceType) {
		super(relativePath, values, resourceType);
	}

	/** Convenience constructor. */
	public TgaTableEntry(SinglePathDescriptor pathDescriptor, List<TgaValueEntry> values) {
		// Path and resource type both come from the descriptor, so an entry always matches the
		// collected sub-path it was built for.
		this(pathDescriptor.getRelativePath(), values, pathDescriptor.getResourceType());
	}
}
