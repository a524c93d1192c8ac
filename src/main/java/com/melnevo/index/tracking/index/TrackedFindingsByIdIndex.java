package com.melnevo.index.tracking.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index to access the {@link TrackedFinding}s of a tracking project by their id.
 */
@AIndex(name = TrackedFindingsByIdIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TrackedFindingsByIdIndex extends ValueIndexBase<TrackedFinding> implements IProjectIndex {

	/** The indexes name. */
	public static final String INDEX_NAME = "tracked-findings-by-id";

	/**
	 * Constructor.
	 *
	 * @param layer The store to read data from.
	 */
	public TrackedFindingsByIdIndex(IStore layer) {
		super(layer);
	}

	/**
	 * Inserts or updates a list of {@link TrackedFinding}s in the index. Findings are identified by their ids.
	 */
	public void insertOrUpdateFindings(Collection<TrackedFinding> findings) throws StorageException {
		// Each finding is keyed by its own id, so a finding whose id is already stored replaces
		// the stored one.
		PairList<String, TrackedFinding> keysValues = new PairList<>();

		for (TrackedFinding finding : findings) {
			keysValues.add(finding.getId(), finding);
		}

		setValues(keysValues);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(TrackedFinding value) throws StorageException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			try (DataOutputStream dos = new DataOutputStream(bos)) {
				FindingSerializationUtils.serializeTrackedFinding(value, dos);
				// Flush before taking the buffer so that everything the serializer wrote ends up
				// in the returned array.
				dos.flush();
				return bos.toByteArray();
			}
		} catch (IOException e) {
			// IO failures are wrapped so that callers of the index only ever handle
			// StorageException.
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected TrackedFinding byteArrayToValue(byte[] bytes) throws StorageException {
		try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes))) {
			// Must read the fields in exactly the order that serializeTrackedFinding writes them,
			// or the value is read back wrong.
			return FindingSerializationUtils.deserializeTrackedFinding(dis);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}
