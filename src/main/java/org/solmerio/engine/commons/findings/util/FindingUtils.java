package org.solmerio.engine.commons.findings.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.resource.IResource;

/** Creates findings. */
public class FindingUtils {

	/**
	 * Creates a finding in the group and attaches it to the element: the
	 * element's value of the key is the list of its findings.
	 */
	@SuppressWarnings("unchecked")
	public static Finding createAndAttachFinding(FindingGroup group, String message, IResource element,
			ElementLocation location, String key) {
		Finding finding = group.createFinding(message, location);
		synchronized (element) {
			Object findings = element.getValue(key);
			if (!(findings instanceof List)) {
				findings = new ArrayList<Finding>();
				element.setValue(key, findings);
			}
			((List<Finding>) findings).add(finding);
		}
		return finding;
	}
}
