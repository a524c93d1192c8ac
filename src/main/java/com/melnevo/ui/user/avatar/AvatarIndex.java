package com.melnevo.ui.user.avatar;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** The avatars of the users: their data and their images in each size. */
@AIndex(name = AvatarIndex.NAME)
public class AvatarIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String NAME = "avatars";

	/** Prefix of the keys of the data. */
	private static final String DATA_PREFIX = "data:";

	/** Prefix of the keys of the images. */
	private static final String IMAGE_PREFIX = "image:";

	/** Constructor. */
	public AvatarIndex(IStore store) {
		super(store);
	}

	/** Returns the avatar data of the user; new data if none is stored. */
	public AvatarData getAvatarData(String username) throws StorageException {
		AvatarData data = StorageUtils.deserialize(store.getWithString(DATA_PREFIX + username));
		if (data == null) {
			return new AvatarData(username);
		}
		return data;
	}

	/** Stores the avatar data. */
	public void putAvatarData(AvatarData data) throws StorageException {
		store.putWithString(DATA_PREFIX + data.getUsername(), StorageUtils.serialize(data));
	}

	/** Returns the image of the user in the size; null if there is none. */
	public byte[] getImage(String username, EAvatarSize size) throws StorageException {
		return store.getWithString(IMAGE_PREFIX + username + ":" + size.name());
	}

	/** Stores an image of the user in the size. */
	public void putImage(String username, EAvatarSize size, byte[] image) throws StorageException {
		store.putWithString(IMAGE_PREFIX + username + ":" + size.name(), image);
	}
}
