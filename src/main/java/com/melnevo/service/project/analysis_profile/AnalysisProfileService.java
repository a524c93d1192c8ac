/*
 * Supplies the analysis-profile specifics to the generic ConfigurationServiceBase. These include
 * which index holds the elements, how an element is keyed, validated and listed, and the
 * permission checks for get, edit, delete and create. Elements are AnalysisProfile values stored
 * in the global analysis profile index and keyed by name. Both listing methods return only the
 * profiles that the caller's permissions make visible. A newly created profile gets the current
 * user as its owner.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.service.project.ConfigurationServiceBase;

import java.io.IOException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for managing analysis profiles.
 *
 */
@ASolmeRioService(id = "analysis-profiles", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to manage analysis profiles.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "string", description = "In case of problems, the error message is returned (a string != success).")
public class AnalysisProfileService extends ConfigurationServiceBase<AnalysisProfile> {

	/** Constructor */
	public AnalysisProfileService() {
		super(AnalysisProfile.class);
	}

	@Override
	protected AnalysisProfileIndex getIndex() throws StorageException {
		// The index is opened on every call rather than cached; each listing method calls this
		// once.
		return openGlobalIndex(AnalysisProfileIndex.class, null);
	}

	@Override
	protected void validateElement(AnalysisProfile analysisProfile, SpecificationLoader specificationLoader)
			throws StorageException, InternalServiceException {
		try {
			// Validation uses the given specification loader together with the global storage
			// system.
			ProjectValidationUtils.validateAnalysisProfile(specificationLoader, analysisProfile,
					getServiceInfo().getGlobalStorageSystem());
		} catch (IOException e) {
			// An I/O failure during validation is wrapped as an internal service error, while a
			// StorageException passes through unchanged.
			throw new InternalServiceException(e);
		}
	}

	protected String[] listElementNames() throws StorageException {
		// Names come from the same visibility-filtered list that listElements uses, so the two
		// methods report the same profiles in the same order.
		return CollectionUtils.toArray(
				CollectionUtils.map(getPermissions().getVisibleAnalysisProfiles(getIndex()), profile -> {
					return profile.getName();
				}), String.class);
	}

	@Override
	protected AnalysisProfile[] listElements() throws StorageException {
		return CollectionUtils.toArray(getPermissions().getVisibleAnalysisProfiles(getIndex()), AnalysisProfile.class);
	}

	@Override
	protected String getElementKey(AnalysisProfile element) {
		// The profile name serves as the key; it is the same name that the permission checks and
		// the ownership assignment use.
		return element.getName();
	}

	protected void checkGetAllPermissions() {
		// TODO: Check permissions
	}

	@Override
	protected void checkGetPermissions(AnalysisProfile currentValue) throws UnauthorizedException {
		// Each per-element check uses the profile's name and differs only in the required
		// permission: VIEW here, and DELETE and EDIT in the two methods below.
		getPermissions().checkAnalysisProfile(currentValue.getName(), EBasicPermission.VIEW);
	}

	@Override
	protected void checkDeletePermissions(AnalysisProfile currentValue) throws UnauthorizedException {
		getPermissions().checkAnalysisProfile(currentValue.getName(), EBasicPermission.DELETE);
	}

	@Override
	protected void checkEditPermissions(AnalysisProfile currentValue) throws UnauthorizedException {
		getPermissions().checkAnalysisProfile(currentValue.getName(), EBasicPermission.EDIT);
	}

	protected void checkCreatePermissions() throws UnauthorizedException {
		// Creation is checked against a global permission because no profile exists yet to check
		// against.
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES);
	}

	@Override
	protected void createPermissions(AnalysisProfile newElement) throws StorageException {
		// Makes the current user the owner of the new profile, identified by name within the
		// analysis-profile permission scope.
		getPermissions().makeCurrentUserOwner(EBasicPermissionScope.ANALYSIS_PROFILES, newElement.getName());
	}
}
