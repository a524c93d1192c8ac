package com.melnevo.service.findings;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * Allows to manage (i.e. CRUD) blacklisted findings by ID.
 */
@ASolmeRioService(id = "finding-blacklist", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to manage (i.e. CRUD) blacklisted findings by ID.")
public class FindingBlacklistService extends ElementListServiceBase<FindingBlacklistInfo> {

	/**
	 * The index which stores information about all blacklisted findings.
	 */
	private FindingBlacklistIndex blacklistIndex;

	/** Create new service instance. */
	public FindingBlacklistService() {
		super(FindingBlacklistInfo.class);
	}

	/** Opens the blacklist index of the project. */
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws StorageException {
		blacklistIndex = openIndexInProject("finding-blacklist", FindingBlacklistIndex.class, null);
	}

	/**
	 * Fetch finding blacklist info from index.
	 */
	@Override
	protected FindingBlacklistInfo getElement(String elementName, HttpQuery query) throws StorageException {
		return this.blacklistIndex.getValue(elementName);
	}

	/** Return all element names in index. */
	protected String[] listElementNames() throws StorageException {
		return this.blacklistIndex.getAllEntries().extractFirstList().toArray(new String[0]);
	}

	/** List all elements from the index. */
	@Override
	protected FindingBlacklistInfo[] listElements() throws StorageException {
		return this.blacklistIndex.getAllEntries().extractSecondList().toArray(new FindingBlacklistInfo[0]);
	}

	/**
	 * Delete entry from index.
	 */
	protected void deleteElement(String elementName, HttpQuery query) throws StorageException {
		this.blacklistIndex.removeValue(elementName);
	}

	/**
	 * Write entry into index.
	 */
	@Override
	protected void putElement(String elementName, FindingBlacklistInfo element) throws StorageException {
		this.blacklistIndex.setValue(elementName, element);
	}
}
