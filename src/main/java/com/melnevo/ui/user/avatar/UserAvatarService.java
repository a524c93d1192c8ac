package com.melnevo.ui.user.avatar;

import com.melnevo.ui.BundleContext;
import com.melnevo.ui.EMelnevoPerspective;

import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A service that serves image data for avatars and is used for upload changed or new avatar images and cropping
 * them to the correct aspect ratio for their thumbnails and for changing their cropping dimensions afterwards.
 */
@ASolmeRioServiceDoc(description = "Service for getting and setting user avatars.")
@ASolmeRioService(id = "avatars/", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "byte[]|AvatarData", description = "If the accept header is set and requests JSON or XML, the AvatarData for the user "
				+ "after the slash will be returned. Otherwise, returns the image file that serves as the avatar for the user after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "the string 'success'", description = "Tries to set new crop dimensions for the avatar of the user given after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "A redirect to the user's profile edit page.", description = "Uploads the image file given in the multipart called '"
				+ UserAvatarService.AVATAR_PARAMETER
				+ "' as the avatar of the user after the slash.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.AVATAR_PARAMETER, methods = EHttpMethod.POST, required = true, description = "A multi-part parameter that must contain the binary data of "
				+ "the uploaded image."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.REDIRECT_FLAG_PARAMETER, required = false, methods = EHttpMethod.POST, description = "If set to true, forces a redirect to the admin user "
				+ "edit page, otherwise the redirect will be to the normal user edit page."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.SIZE_PARAMETER, methods = EHttpMethod.GET, required = true, description = "Controls how big the image will be at least. If it is not passed, "
				+ "the original image will be returned."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.AVATAR_SIZE_PARAMETER, required = true, methods = EHttpMethod.PUT, description = "Controls the size of the crop "
				+ "that is being cut out of the avatar image."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.AVATAR_OFFSET_X_PARAMETER, required = true, methods = EHttpMethod.PUT, description = "Controls the x offset of the crop "
				+ "that is being cut out of the avatar image."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.AVATAR_OFFSET_Y_PARAMETER, required = true, methods = EHttpMethod.PUT, description = "Controls the y offset of the crop "
				+ "that is being cut out of the avatar image.") })
public class UserAvatarService extends SolmeRioServiceBase implements
		ICacheableService {

	/** If set to true, force redirect to admin user edit page. */
	protected static final String REDIRECT_FLAG_PARAMETER = "redirectToAdminPage";

	/** The parameter key for the target size of the image. */
	protected static final String SIZE_PARAMETER = "size";

	/** The parameter key for the avatar image of a user. */
	protected static final String AVATAR_PARAMETER = "avatar";

	/**
	 * The offset to the left (i.e., X-axis) edge of the crop in the image after
	 * correction for aspect ratio.
	 */
	protected static final String AVATAR_OFFSET_X_PARAMETER = "avatarOffsetX";

	/**
	 * The offset to the top (i.e., Y-axis) edge of the crop in the image after
	 * correction for aspect ratio.
	 */
	protected static final String AVATAR_OFFSET_Y_PARAMETER = "avatarOffsetY";

	/**
	 * The size of the crop (i.e., the height and the width) after correction
	 * for aspect ratio.
	 */
	protected static final String AVATAR_SIZE_PARAMETER = "avatarSize";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException,
			ServiceException {

		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		AvatarIndex avatarIndex = openGlobalIndex(AvatarIndex.class, null);

		String username = query.getTarget();
		// The target after the slash is the username, so an empty target cannot name a user and is
		// rejected before any lookup.
		if (username.isEmpty()) {
			throw new ServiceNotFoundException("No username given");
		}

		User user = userIndex.getValue(username);

		// Unknown users still get a default avatar image, so pages can show placeholders. Their
		// avatar data, and any PUT or POST, fail with not found.
		if (user == null) {
			// users can ask for the image of users that do not exist (yet), if
			// the method is GET and only if the client does not ask for the
			// avatar data.
			if (query.getMethod() != EHttpMethod.GET
					|| isQueryForAvatarData(query)) {
				throw new ServiceNotFoundException("No valid username given");
			}

			return new HttpResult(EMimeType.JPEG, getDefaultAvatar(getAvatarSize(query)));
		}

		AvatarData avatarData = avatarIndex.getAvatarData(username);

		return handleQuery(query, userIndex, avatarIndex, user, avatarData);
	}

	/** Handles the given query. */
	private HttpResult handleQuery(HttpQuery query, UserIndex userIndex,
			AvatarIndex avatarIndex, User user, AvatarData avatarData)
			throws StorageException, ServiceException {
		// GET needs no edit permission, while PUT and POST are checked against the requested user
		// before anything changes.
		switch (query.getMethod()) {
		case GET:
			if (isQueryForAvatarData(query)) {
				return serializeObjectToHttp(avatarData, query);
			}
			return processGetImageRequest(query, avatarData, avatarIndex);
		case PUT:
			getPermissions().checkUserEdit(getUser(), user);
			return processPutRequest(query, avatarData, avatarIndex);
		case POST:
			getPermissions().checkUserEdit(getUser(), user);
			return processPostRequest(query, user, avatarData, avatarIndex,
					userIndex);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Processes a PUT request to store a new crop position for the given
	 * avatarData.
	 */
	private HttpResult processPutRequest(HttpQuery query,
			AvatarData avatarData, AvatarIndex avatarIndex)
			throws BadRequestException, StorageException,
			InternalServiceException {

		// A missing size reaches the crop as -1 and missing offsets as 0. The crop is always
		// square, e.g. size 100 with offsets 20 and 30 gives Rectangle(20, 30, 100, 100).
		int size = query.getIntParameter(AVATAR_SIZE_PARAMETER, -1);
		Rectangle cropDimensions = new Rectangle(query.getIntParameter(
				AVATAR_OFFSET_X_PARAMETER, 0), query.getIntParameter(
				AVATAR_OFFSET_Y_PARAMETER, 0), size, size);

		try {
			updateCropDimensions(avatarData, avatarIndex, cropDimensions);
		} catch (IOException e) {
			throw new InternalServiceException(
					"Unable to regenerate avatar thumbnails", e);
		}
		return SUCCESS;
	}

	/**
	 * Updates the crop position for the given avatarData and stores the new
	 * thumbnails in the given avatarIndex.
	 *
	 * @param avatarData
	 *            The avatar data to modify.
	 * @param avatarIndex
	 *            The avatar index used to store the new thumbnails.
	 * @param cropDimensions
	 *            The new crop dimensions.
	 */
	void updateCropDimensions(AvatarData avatarData, AvatarIndex avatarIndex,
			Rectangle cropDimensions) throws StorageException, IOException {

		// The data must change before it is stored; swapping these two lines would persist the old
		// crop.
		avatarData.changeCropDimensions(cropDimensions, avatarIndex);
		avatarIndex.putAvatarData(avatarData);
	}

	/** True if the query asks for the avatarData instead of the image itself. */
	private static boolean isQueryForAvatarData(HttpQuery query) {
		// An explicit size parameter always means an image request and overrides the Accept
		// header, so size=large with an Accept of JSON still returns the image.
		if (query.getParameters().containsKey(UserAvatarService.SIZE_PARAMETER)) {
			return false;
		}
		return query.getAcceptedTypes().contains(EMimeType.XML)
				|| query.getAcceptedTypes().contains(EMimeType.JSON);
	}

	/**
	 * Processes a POST request to store a new image as an avatar for the given
	 * avatarData.
	 */
	private HttpResult processPostRequest(HttpQuery query, User user,
			AvatarData avatarData, AvatarIndex avatarIndex, UserIndex userIndex)
			throws StorageException, ServiceException {
		getPermissions().checkUserEdit(getUser(), user);

		byte[] avatarPicture = HttpRequestUtils
				.getFirstValueOfMultipartDataForParameter(AVATAR_PARAMETER,
						query).asByteArray();
		// An absent or empty upload is rejected before any stored data or user flag is touched.
		if (avatarPicture == null || avatarPicture.length == 0) {
			throw new InternalServiceException("No valid image file upload given");
		}

		try {
			updateThumbnail(avatarData, avatarIndex, avatarPicture);
			// The Gravatar flag is only cleared after the new thumbnails were stored, because an
			// IOException from updateThumbnail skips these two lines.
			user.setUsesGravatar(false);
			userIndex.setUser(user, getServiceInfo().getMessageBroker());
		} catch (IOException e) {
			throw new InternalServiceException(
					"Unable to generate avatar thumbnails.", e);
		}

		PairList<String, String> arguments = new PairList<>();
		arguments.add("username", user.getUsername());

		String redirectTarget = EMelnevoPerspective.USER.createLink(
				"edit", arguments);

		byte[] redirectFlagBytes = HttpRequestUtils
				.getFirstValueOfMultipartDataForParameter(
						REDIRECT_FLAG_PARAMETER, query).asByteArray();

		// A missing flag counts as false, and so does any text other than "true" in any letter
		// case, following Boolean.parseBoolean.
		boolean redirectFlag = (redirectFlagBytes != null)
				&& Boolean.parseBoolean(new String(redirectFlagBytes));

		if (redirectFlag) {
			// This is added to the same argument list, so the admin link carries both the username
			// and action=show.
			arguments.add("action", "show");

			redirectTarget = EMelnevoPerspective.ADMIN.createLink(
					"users", arguments);
		}

		return redirectIfInteractive(query, redirectTarget);
	}

	/** Tries to read in the given image data and store it as a thumbnail. */
	void updateThumbnail(AvatarData avatarData, AvatarIndex avatarIndex,
			byte[] avatarPicture) throws IOException, StorageException {

		// The new image is applied first and then stored; storing first would keep the previous
		// image.
		avatarData.changeImage(avatarPicture, avatarIndex);
		avatarIndex.putAvatarData(avatarData);
	}

	/**
	 * Processes a GET request that should result in the image of the given avatar.
	 */
	private static HttpResult processGetImageRequest(HttpQuery query,
			AvatarData avatarData, AvatarIndex avatarIndex)
			throws ServiceException, StorageException {

		byte[] image = getImage(avatarIndex, avatarData.getUsername(),
				getAvatarSize(query));

		return new HttpResult(EMimeType.JPEG, image);
	}

	/** Tries to extract the avatar size from the given query. */
	private static EAvatarSize getAvatarSize(HttpQuery query)
			throws InternalServiceException {
		String size = query.getStringParameter(SIZE_PARAMETER);
		if (size == null) {
			return EAvatarSize.ORIGINAL;
		}
		// The lookup ignores case, so "Large" and "large" select the same size; an unmatched value
		// fails the request.
		EAvatarSize result = EnumUtils.valueOfIgnoreCase(EAvatarSize.class,
				size);

		if (result == null) {
			throw new InternalServiceException("Invalid size given: " + size);
		}
		return result;
	}

	/**
	 * Try to get image from avatarIndex and if none is there, load default one
	 * from the bundle resources.
	 */
	private static byte[] getImage(AvatarIndex avatarIndex, String username,
			EAvatarSize size) throws InternalServiceException, StorageException {

		// A stored image takes precedence; the default is used only when the index holds none for
		// this user and size.
		byte[] image = avatarIndex.getImage(username, size);
		if (image != null) {
			return image;
		}
		return getDefaultAvatar(size);
	}

	/** Returns the default avatar, or null if no bundle context is available. */
	private static byte[] getDefaultAvatar(EAvatarSize size)
			throws InternalServiceException {

		BundleContext bundleContext = BundleContext.getInstance();
		// Without a bundle context, the caller gets null instead of image bytes.
		if (bundleContext == null) {
			return null;
		}

		// The original size has no default file of its own, so it and null both use the large
		// default, e.g. "images/default_avatar_large.png".
		if ((size == null) || (size == EAvatarSize.ORIGINAL)) {
			size = EAvatarSize.LARGE;
		}

		String sizeName = size.name().toLowerCase();

		InputStream stream;

		try {
			stream = bundleContext.getResourceManager().getResourceAsStream(
					"images/default_avatar_" + sizeName + ".png");
		} catch (FileNotFoundException e) {
			throw new InternalServiceException(
					"Could not locate default avatar", e);
		}
		try {
			return FileSystemUtils.readStreamBinary(stream);
		} catch (IOException e) {
			throw new InternalServiceException("Failed to read default avatar",
					e);
		} finally {
			// The stream is closed whether the read succeeds or fails.
			FileSystemUtils.close(stream);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query)
			throws ServiceException, StorageException {

		// The hash is computed from the same bytes a GET would return, including a default avatar,
		// so it changes exactly when the served image changes. Avatar-data and non-GET queries get
		// null.
		if (query.getMethod() == EHttpMethod.GET && !isQueryForAvatarData(query)) {
			AvatarIndex avatarIndex = openGlobalIndex(AvatarIndex.class, null);

			byte[] imageData = getImage(avatarIndex, query.getTarget(),
					getAvatarSize(query));
			return Digester.createMD5Digest(imageData);
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// This returns 0 for every query.
		return 0;
	}
}
