package com.melnevo.ui.user.avatar;

/** The sizes in which avatars are served. */
public enum EAvatarSize {

	/** Small thumbnail. */
	SMALL(32),

	/** Medium thumbnail. */
	MEDIUM(64),

	/** Large thumbnail. */
	LARGE(128),

	/** The uploaded image. */
	ORIGINAL(-1);

	/** The width and height of the thumbnail in pixels; negative for the original image. */
	private final int pixels;

	/** Constructor. */
	EAvatarSize(int pixels) {
		this.pixels = pixels;
	}

	/** Returns the width and height of the thumbnail in pixels; negative for the original image. */
	public int getPixels() {
		return pixels;
	}
}
