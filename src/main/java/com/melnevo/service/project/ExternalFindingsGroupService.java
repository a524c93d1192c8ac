/*
 * Serves external findings groups over HTTP by filling in the element hooks of its list-service
 * base class. Each request first opens the global group description index into storageIndex and
 * then hands off to the base processing, so every hook below reads that field. All five permission
 * checks require the same external findings schema edit permission. New groups are validated
 * before storage, and an update must keep the group name and is then stored through the create
 * path. Deleting a group removes it from the description index and then from the quality
 * indicators of every stored analysis profile.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * HTTP service for querying/adding/modifying/deleting external findings groups.
 *
 */
@ASolmeRioService(id = "external-findings-group", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for querying/adding/modifying/deleting groups for external findings, mapped to existing analysis profiles.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns the available external findings groups.", returnValue = "groups"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, description = "SUCCESS if the group was deleted.", returnValue = "SUCCESS"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Adds the given groups globally.", returnValue = "success") })
public class ExternalFindingsGroupService extends ElementListServiceBase<ExternalAnalysisGroup> {

	/** Finding group storage. */
	private ExternalFindingsGroupDescriptionIndex storageIndex;

	/** Constructor. */
	public ExternalFindingsGroupService() {
		super(ExternalAnalysisGroup.class);
	}

	/**
	 * Check that the contents of the given group are valid. Checks:
	 * <ul>
	 * <li>Group name set</li>
	 * <li>Mapping set</li>
	 * <li>Mapping is a valid regex</li>
	 * </ul>
	 *
	 * @param group
	 *            the group to validate.
	 *
	 * @return an error message in case the group is invalid, otherwise <code>null</code>.
	 */
	private static String validateGroup(ExternalAnalysisGroup group) {
		// The checks run in order and only the first failure is returned, so a group with neither
		// name nor mapping reports only the missing name.
		if (StringUtils.isEmpty(group.getGroupName())) {
			return "Could not save group. No name.";
		} else if (StringUtils.isEmpty(group.getMapping())) {
			return "Could not save group'" + group.getGroupName() + "'. No mapping";
		}

		try {
			// The compiled pattern is discarded; compiling only tests the syntax, so a mapping
			// such as "foo(" throws PatternSyntaxException and produces the invalid-regex message.
			Pattern.compile(group.getMapping());
			return null;
		} catch (PatternSyntaxException e) {
			return "Could not save group. Invalid regex: \"" + group.getMapping();
		}
	}

	/**
	 * Removes the group with the given name from all analysis profiles.
	 *
	 * @param groupName
	 *            the name of the group to remove.
	 * @throws StorageException
	 */
	private void deleteGroupFromAnalysisProfiles(String groupName) throws StorageException {
		// This one instance, built from the name alone, is passed to removeGroup for every quality
		// indicator of every profile.
		AnalysisGroup groupToRemove = new AnalysisGroup(groupName);

		AnalysisProfileIndex index = openGlobalIndex(AnalysisProfileIndex.class, null);
		PairList<String, AnalysisProfile> nameToProfile = index.getAllEntries();
		// The loop count comes from the names list, and the same index i reads both the profile
		// name and the profile, so each profile is written back under its own name.
		int numEntries = nameToProfile.extractFirstList().size();
		for (int i = 0; i < numEntries; ++i) {
			// Every profile is stored again, even one whose indicators never contained the group.
			AnalysisProfile profile = nameToProfile.getSecond(i);
			// remove group from all analysis profiles
			profile.getQualityIndicators().forEach(indicator -> indicator.removeGroup(groupToRemove));
			// store updated profile
			index.setValue(nameToProfile.getFirst(i), profile);
		}

	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// storageIndex is instance state that is replaced on each request, and it must be set
		// before super.process, because all the list, get, create, update and delete hooks below
		// read it.
		storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisGroup getElement(String elementName, HttpQuery query) throws StorageException {
		return storageIndex.getGroup(elementName);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		List<ExternalAnalysisGroup> groups = storageIndex.getGroups();
		int size = groups.size();
		// The names keep the order returned by getGroups, one entry per group.
		String[] names = new String[size];
		for (int i = 0; i < size; ++i) {
			names[i] = groups.get(i).getGroupName();
		}
		return names;
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisGroup[] listElements() throws StorageException {
		List<ExternalAnalysisGroup> groups = storageIndex.getGroups();
		return groups.toArray(new ExternalAnalysisGroup[groups.size()]);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetAllPermissions() throws UnauthorizedException {
		getPermissions().checkEditExternalFindingsSchema();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetPermissions(ExternalAnalysisGroup element) throws UnauthorizedException {
		getPermissions().checkEditExternalFindingsSchema();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDeletePermissions(ExternalAnalysisGroup element) throws UnauthorizedException {
		getPermissions().checkEditExternalFindingsSchema();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions(ExternalAnalysisGroup oldElement) throws UnauthorizedException {
		getPermissions().checkEditExternalFindingsSchema();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkCreatePermissions() throws UnauthorizedException {
		getPermissions().checkEditExternalFindingsSchema();
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(ExternalAnalysisGroup newElement) {
		// no element-specific permissions are created
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(ExternalAnalysisGroup elementToDelete, HttpQuery query) throws StorageException {
		String groupName = elementToDelete.getGroupName();
		// The group leaves the description index before the profiles are touched, so a
		// StorageException thrown while updating profiles leaves the group already deleted but
		// still referenced by some profiles.
		storageIndex.deleteGroup(groupName);
		deleteGroupFromAnalysisProfiles(groupName);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(ExternalAnalysisGroup oldElement, ExternalAnalysisGroup newElement, HttpQuery query)
			throws ServiceException, StorageException {
		// The name identifies the group, so renaming through an update is rejected. For example,
		// old "Sec" with new "Security" throws BadRequestException and nothing is stored.
		if (!oldElement.getGroupName().equals(newElement.getGroupName())) {
			throw new BadRequestException("Inconsistent group name in request.");
		}
		// The update goes through the same validation and storeGroups call as a new group.
		createElement(newElement, query);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(ExternalAnalysisGroup newElement, HttpQuery query)
			throws ServiceException, StorageException {
		// A validation message becomes a BadRequestException, so invalid groups never reach the
		// index.
		String errorMessage = validateGroup(newElement);
		if (errorMessage != null) {
			throw new BadRequestException(errorMessage);
		}

		try {
			// The single group is wrapped in a one-element list for storeGroups, and an
			// IOException from it is reported as an InternalServiceException that keeps the cause.
			storageIndex.storeGroups(Arrays.asList(newElement));
		} catch (IOException e) {
			throw new InternalServiceException("Could not save finding group", e);
		}
	}
}
