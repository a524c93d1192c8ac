package com.melnevo.ui.user.avatar;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.ImageIO;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * The avatar of a user: the uploaded image and the square that is cut out of it for the thumbnails, which
 * are stored in the {@link AvatarIndex}.
 */
public class AvatarData implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The user. */
	private final String username;

	/** The uploaded image; null while there is none. */
	private byte[] originalImage;

	/** The square cut out for the thumbnails. */
	private Rectangle cropDimensions;

	/** Constructor. */
	public AvatarData(String username) {
		this.username = username;
	}

	/** Returns the user. */
	public String getUsername() {
		return username;
	}

	/** Replaces the image; the thumbnails show its largest centered square. */
	public void changeImage(byte[] image, AvatarIndex avatarIndex) throws IOException, StorageException {
		BufferedImage bufferedImage = readImage(image);
		int size = Math.min(bufferedImage.getWidth(), bufferedImage.getHeight());
		originalImage = image;
		cropDimensions = new Rectangle((bufferedImage.getWidth() - size) / 2, (bufferedImage.getHeight() - size) / 2,
				size, size);
		storeImages(bufferedImage, avatarIndex);
	}

	/**
	 * Changes the square cut out for the thumbnails; it is limited to the image (a negative size means the
	 * largest square from the offsets).
	 */
	public void changeCropDimensions(Rectangle crop, AvatarIndex avatarIndex) throws IOException, StorageException {
		if (originalImage == null) {
			throw new IOException("User " + username + " has no avatar image to crop.");
		}
		BufferedImage bufferedImage = readImage(originalImage);
		int x = Math.max(0, Math.min(crop.x, bufferedImage.getWidth() - 1));
		int y = Math.max(0, Math.min(crop.y, bufferedImage.getHeight() - 1));
		int maxSize = Math.min(bufferedImage.getWidth() - x, bufferedImage.getHeight() - y);
		int size = maxSize;
		if (crop.width > 0) {
			size = Math.min(crop.width, maxSize);
		}
		cropDimensions = new Rectangle(x, y, size, size);
		storeImages(bufferedImage, avatarIndex);
	}

	/** Stores the original image and a thumbnail of each size. */
	private void storeImages(BufferedImage image, AvatarIndex avatarIndex) throws IOException, StorageException {
		avatarIndex.putImage(username, EAvatarSize.ORIGINAL, originalImage);
		BufferedImage square = image.getSubimage(cropDimensions.x, cropDimensions.y, cropDimensions.width,
				cropDimensions.height);
		for (EAvatarSize size : EAvatarSize.values()) {
			if (size.getPixels() > 0) {
				avatarIndex.putImage(username, size, scale(square, size.getPixels()));
			}
		}
	}

	/** Returns the image scaled to a square of the given size, as JPEG. */
	private static byte[] scale(BufferedImage image, int pixels) throws IOException {
		BufferedImage thumbnail = new BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = thumbnail.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, pixels, pixels, null);
		graphics.dispose();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ImageIO.write(thumbnail, "jpg", output);
		return output.toByteArray();
	}

	/** Reads an image; fails for data that is no image. */
	private static BufferedImage readImage(byte[] image) throws IOException {
		BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(image));
		if (bufferedImage == null) {
			throw new IOException("The avatar is no image of a known format.");
		}
		return bufferedImage;
	}
}
