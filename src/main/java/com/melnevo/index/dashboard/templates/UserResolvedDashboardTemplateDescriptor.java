package com.melnevo.index.dashboard.templates;

import java.util.List;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Dashboard template descriptor that additionally resolves the owner of the template to the user. */
public class UserResolvedDashboardTemplateDescriptor extends DashboardTemplateDescriptor {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The owner of the template. */
	private final User resolvedOwner;

	/** Constructor. */
	public UserResolvedDashboardTemplateDescriptor(DashboardTemplateDescriptor template,
			UserAliasLookup userAliasLookup) {
		name = template.name;
		owner = template.owner;
		descriptorJSON = template.descriptorJSON;
		description = template.description;
		resolvedOwner = userAliasLookup.resolveUserAndSanitize(owner);
	}

	/** Returns the owner of the template. */
	public User getResolvedOwner() {
		return resolvedOwner;
	}

	/** Resolves the owners of the templates. */
	public static List<UserResolvedDashboardTemplateDescriptor> resolveUsers(
			List<? extends DashboardTemplateDescriptor> templates, UserAliasLookup userAliasLookup) {
		return CollectionUtils.map(templates,
				template -> new UserResolvedDashboardTemplateDescriptor(template, userAliasLookup));
	}
}
