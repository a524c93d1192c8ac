/*
 * Serves project-scoped create, read, update and delete of baselines through the generic
 * value-index list service. BaselineInfo is the element type, the project's BaselineIndex is the
 * store, each baseline's name is its key, and the edit-baseline permission check is the edit hook.
 */
package com.melnevo.service.findings;

import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.baseline.BaselineInfo;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SimpleValueIndexListServiceBase;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/**
 * Allows to manage (i.e. CRUD) baselines.
 */
@ASolmeRioService(id = "baselines", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows to manage (i.e. CRUD) baselines.")
public class BaselineService extends SimpleValueIndexListServiceBase<BaselineInfo> {
	public BaselineService() {
		super(BaselineInfo.class);
	}

	/** {@inheritDoc} */
	@Override
	protected ValueIndexBase<BaselineInfo> getIndex() throws StorageException {
		// Opens the baseline index of the current project, passing null as the access option.
		return openProjectIndex(BaselineIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected String getElementKey(BaselineInfo element) {
		// The name alone forms the key, so baselines with equal names share one key.
		return element.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions() throws UnauthorizedException, StorageException {
		getPermissions().checkEditBaseline();
	}
}
