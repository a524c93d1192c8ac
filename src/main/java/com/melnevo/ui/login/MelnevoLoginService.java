/*
 * Serves the anonymous login.html page. A request that already carries a valid session cookie is
 * redirected to the default perspective; otherwise the base class renders the page. The page
 * receives the admin contact and a list of external logins built from SAML options and the GitHub
 * SSO configuration. It also receives one decoration call per decorator in a static registry,
 * which addDecorator and addBody share under the list's own lock.
 */
package com.melnevo.ui.login;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoSinglePageBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.StringUtils;

/** Displays the login page. */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "login.html", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Displays the login page.")
public class MelnevoLoginService extends MelnevoSinglePageBase {

	private static final List<ILoginPageDecorator> DECORATORS = new ArrayList<>();
	/**
	 * Passed to the GitHub link builder in place of a real redirect target.
	 */
	private static final String TARGET_PLACEHOLDER = "#TARGET#";

	@Override
	public HttpResult process(HttpQuery query)
			throws StorageException, ServiceNotFoundException, InternalServiceException {
		SessionIndex sessionIndex = info.getGlobalStorageSystem()
				.openGlobalIndex(SessionIndex.class, null);
		if (AuthenticationRequestHandler.hasValidSessionCookie(query, sessionIndex)) {
			return HttpResult.createRedirect(EMelnevoPerspective.DEFAULT.getHtmlPageName(), info);
		}
		return super.process(query);
	}

	@Override
	protected String getJavaScriptEntryPoint() {
		return "ts.login.MelnevoLoginService";
	}

	@Override
	protected String getResourceName() {
		return "login";
	}

	@Override
	protected void addBody(HTMLWriter writer) {
		super.addBody(writer);

		// Holding the list's lock while iterating keeps a concurrent addDecorator from changing
		// the list mid-loop. Each decorator is asked anew on every page render.
		synchronized (DECORATORS) {
			for (ILoginPageDecorator decorator : DECORATORS) {
				LoginPageDecoration decoration = decorator.provideDecoration(info.getGlobalStorageSystem());
				// A null decoration skips that decorator. Each non-null one becomes its own call
				// to the entry point plus ".decorate", i.e.
				// "ts.login.MelnevoLoginService.decorate".
				if (decoration != null) {
					writer.insertJavaScript(javaScriptCall(getJavaScriptEntryPoint() + ".decorate", decoration));
				}
			}
		}
	}

	/** Add a login page decorator to the registry. */
	public static void addDecorator(ILoginPageDecorator decorator) {
		synchronized (DECORATORS) {
			DECORATORS.add(decorator);
		}
	}

	@Override
	protected Object[] createArguments() {
		// The admin contact is always the first argument and the external logins the second.
		return new Object[] { getAdminContact(), getExternalLogins() };
	}

	private String getAdminContact() {
		try {
			// A missing contact and a storage failure both yield an empty string, so the page
			// still renders, just without contact information.
			return StringUtils.emptyIfNull(AdminContactUrlOption
					.getAdministratorContactInformation(info.getGlobalStorageSystem()));
		} catch (StorageException e) {
			return "";
		}
	}

	/** Is passed to JS-frontend side and does serialization and output. */
	private static class ExternalLogin {
		/**
		 * The fields have no accessors; instances are handed to the page as arguments and read
		 * only through serialization.
		 */
		private final String name;
		private final String icon;
		private final String url;

		public ExternalLogin(String name, String url) {
			// The two-argument form leaves the icon null; SAML entries are built this way, while
			// the GitHub entry uses the "github" icon.
			this(name, null, url);
		}

		public ExternalLogin(String name, String icon, String url) {
			this.name = name;
			this.icon = icon;
			this.url = url;
		}
	}

	private List<ExternalLogin> getExternalLogins() {
		List<ExternalLogin> externalLogins = new ArrayList<>();
		// SAML entries are added before the GitHub lookup. If GitHub loading then throws, the SAML
		// entries already collected are kept, and the warning is logged instead of failing the
		// page.
		try {
			ServerOptionIndex optionIndex = info.getGlobalStorageSystem()
					.openGlobalIndex(ServerOptionIndex.class, null);
			externalLogins.addAll(getSamlLogins(optionIndex));
			getGitHubLogin(optionIndex).ifPresent(externalLogins::add);
		} catch (StorageException e) {
			info.getLogger().warn("Storage issues while displaying login page: " + e.getMessage(), e);
		}
		return externalLogins;
	}

	private static Optional<ExternalLogin> getGitHubLogin(ServerOptionIndex optionIndex) throws StorageException {
		GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(optionIndex, null);
		// A GitHub entry appears only when an application is configured and marked for single
		// sign-on.
		if (applicationDescription != null && applicationDescription.useForSso) {
			return Optional
					.of(new ExternalLogin("Login with GitHub", "github",
							applicationDescription.buildRedirectionLink(TARGET_PLACEHOLDER)));
		}
		return Optional.empty();
	}

	private static List<ExternalLogin> getSamlLogins(ServerOptionIndex optionIndex) throws StorageException {
		Map<String, IOption> options = ServerOptionRegistry.getInstance()
				.getServerMultiOptionAll("auth.saml", optionIndex);
		List<ExternalLogin> logins = new ArrayList<>();
		for (IOption value : options.values()) {
			// Every option stored under "auth.saml" is required to be a SamlAuthenticationOption.
			// An option whose redirection link is empty is skipped, so it adds no entry.
			SamlAuthenticationOption samlOption = CCSMAssert.checkedCast(value, SamlAuthenticationOption.class);
			samlOption.buildRedirectionLink()
					.ifPresent(url -> logins.add(new ExternalLogin(samlOption.displayName, url)));
		}
		return logins;
	}

	/**
	 * Implementations return null to add nothing to the page for this render.
	 */
	public interface ILoginPageDecorator {
		LoginPageDecoration provideDecoration(SchemaAwareStorageSystem storageSystem);
	}

	/**
	 * Holds the lead text and link shown on the login page. It is serialized into the ".decorate"
	 * call argument, so it has no accessors.
	 */
	public static class LoginPageDecoration {
		private final String leadText;
		private final String linkText;
		private final String linkUrl;

		public LoginPageDecoration(String leadText, String linkText, String linkUrl) {
			this.leadText = leadText;
			this.linkText = linkText;
			this.linkUrl = linkUrl;
		}
	}

}
