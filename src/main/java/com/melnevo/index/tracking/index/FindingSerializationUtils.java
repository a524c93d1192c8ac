package com.melnevo.index.tracking.index;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Writes tracked findings to and reads them from data streams, each as its length and serialized form. */
public class FindingSerializationUtils {

	/** Writes the given finding to the stream. */
	public static void serializeTrackedFinding(TrackedFinding finding, DataOutputStream stream) throws IOException {
		try {
			byte[] bytes = StorageUtils.serialize(finding);
			stream.writeInt(bytes.length);
			stream.write(bytes);
		} catch (StorageException e) {
			throw new IOException("Could not serialize finding " + finding.getId(), e);
		}
	}

	/** Reads a finding written by {@link #serializeTrackedFinding(TrackedFinding, DataOutputStream)}. */
	public static TrackedFinding deserializeTrackedFinding(DataInputStream stream) throws IOException {
		byte[] bytes = new byte[stream.readInt()];
		stream.readFully(bytes);
		try {
			return (TrackedFinding) StorageUtils.deserialize(bytes);
		} catch (StorageException e) {
			throw new IOException("Could not deserialize finding", e);
		}
	}
}
