/*
 * Serves the anonymous login page. Callers with a valid session cookie are redirected to
 * index.html, and everyone else gets the page rendered by the single-page base class. While the
 * body is written, it injects client calls that enable GitHub login when an application is
 * configured, plus one decorate call per non-null decoration. Decorators live in a static list
 * shared by all instances; registration and iteration both synchronize on that list.
 * createArguments hands the administrator contact information to the main JavaScript class.
 */
package com.melnevo.ui.login;

import com.melnevo.core.authenticate.github.GitHubApplicationData;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.ui.base.MelnevoSinglePageBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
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
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Service that creates the login page
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "login.html", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Displays the login page.")
public class MelnevoLoginService extends MelnevoSinglePageBase {

	/** Instances of all registered decorators */
	private static final List<ILoginPageDecorator> DECORATORS = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceNotFoundException,
			InternalServiceException {
		// The sessions index is opened from global storage because the cookie check needs it.
		@SuppressWarnings("unchecked")
		SessionIndex sessionIndex = info.getGlobalStorageSystem()
				.openIndex("sessions", SessionIndex.class, null);
		// A user who is already logged in never sees the form and is sent to the start page
		// instead.
		if (AuthenticationRequestHandler.hasValidSessionCookie(query, sessionIndex)) {
			return HttpResult.createRedirect("index.html", info);
		}

		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		return "ts.login.MelnevoLoginService";
	}

	/** {@inheritDoc} */
	@Override
	protected void addBody(HTMLWriter writer) {
		// The base body is written first, so the injected calls below come after the page
		// scaffold.
		super.addBody(writer);

		enableGitHubButton(writer);

		// The lock matches the one in addDecorator, so a decorator registered concurrently cannot
		// modify the list during iteration.
		synchronized (DECORATORS) {
			for (ILoginPageDecorator decorator : DECORATORS) {
				LoginPageDecoration decoration = decorator.provideDecoration(info.getGlobalStorageSystem());
				// A decorator returning null contributes nothing, which lets it skip the page
				// based on storage contents.
				if (decoration != null) {
					writer.insertJavaScript(javaScriptCall(getMainJavaScriptClassName() + ".decorate",
							new Object[]{decoration}));
				}
			}
		}
	}

	/** Enables the GitHub login button. */
	private void enableGitHubButton(HTMLWriter writer) {
		try {
			@SuppressWarnings("unchecked")
			ServerOptionIndex optionIndex = info.getGlobalStorageSystem().openIndex("server-options",
					ServerOptionIndex.class, null);
			// A null description means no GitHub application is configured, and then the button
			// stays disabled.
			GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(optionIndex);
			if (applicationDescription != null) {
				writer.insertJavaScript(javaScriptCall(getMainJavaScriptClassName() + ".enableGitHubAuthentication",
						new Object[]{new GitHubApplicationData(applicationDescription)}));
			}
		} catch (StorageException e) {
			// A storage failure is only logged, so the login page still renders, just without the
			// GitHub button.
			info.getLogger().error("Reading GitHub application description failed", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		super.createJavaScriptFiles();

		// Both client entry points called from addBody are registered as exports of the main
		// script file.
		registerExports(getClass().getSimpleName() + ".js", getMainJavaScriptClassName() + ".decorate");
		registerExports(getClass().getSimpleName() + ".js",
				getMainJavaScriptClassName() + ".enableGitHubAuthentication");

		addCustomJavaScriptAndSoyFromCurrentPackage();
	}

	/** Adds a decorator entry to the login page */
	public static void addDecorator(ILoginPageDecorator decorator) {
		synchronized (DECORATORS) {
			DECORATORS.add(decorator);
		}
	}

	/** Data for the decorator */
	public static class LoginPageDecoration {

		/** The text above the link */
		private final String leadText;
		/** The link text */
		private final String linkText;
		/** The link url */
		private final String linkUrl;

		/** Creates a new object with the given content. */
		public LoginPageDecoration(String leadText, String linkText, String linkUrl) {
			// The three values are passed as the argument of the client decorate call.
			this.leadText = leadText;
			this.linkText = linkText;
			this.linkUrl = linkUrl;
		}
	}

	/**
	 * Interface for objects that add decoration information to the login page.
	 */
	public interface ILoginPageDecorator {

		/** Returns the data for the decoration. */
		LoginPageDecoration provideDecoration(SchemaAwareStorageSystem storageSystem);
	}

	/** {@inheritDoc} */
	@Override
	protected Object[] createArguments() {
		// contactInformation passed to JS-code
		String contactInformation = "";
		// If reading the option fails, the empty string set above is passed instead, so the page
		// still loads.
		try {
			contactInformation = AdminContactUrlOption
					.getAdministratorContactInformation(info.getGlobalStorageSystem());
		} catch (StorageException e) {
			// do nothing
		}

		// The array has exactly one element, the contact information, which may be empty.
		return new String[]{contactInformation};
	}
}
