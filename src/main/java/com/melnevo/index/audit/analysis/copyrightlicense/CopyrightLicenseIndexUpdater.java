package com.melnevo.index.audit.analysis.copyrightlicense;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.text.comments.analysis.CommentAnalysisBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Determines copyright license information. */
@ASolmeRioProcessor(description = "Analyzes the licenses mentioned in copyright comments and updates the copyright license index.")
public class CopyrightLicenseIndexUpdater extends SolmeRioProcessorBase {

	/** The index used for storing the detected licenses. */
	@ASolmeRioFieldParameter(parameter = "license", attribute = "rw-index", description = "The index used for storing the detected licenses.")
	public CopyrightLicenseIndex index;
	
	/**
	 * Both stay null until setContentIndex runs, and process dereferences both without checking.
	 */
	private KeyDelta contentDelta;
	private TokenElementIndex contentIndex;

	/**
	 * Sets the index and delta providing the content information of the current
	 * commit scope.
	 */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the content information of this scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.contentDelta = delta;
		this.contentIndex = index;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		
		// add all license information that is available
		for (StorageKey key : contentDelta.getAddedOrChangedKeys()) {
			TokenElementInfo tokenElementInfo = contentIndex.getValue(key.toString());
			// A key that the delta reports as added or changed must resolve in the content index,
			// otherwise the assertion fails before the analysis gets a null info.
			CCSMAssert.isNotNull(tokenElementInfo, "Added or Changed Element does not exist in content index.");
			processAddedOrChangedFile(tokenElementInfo);
		}

		// remove the deleted resources from the index
		for (StorageKey key : contentDelta.getDeletedKeys()) {
			// Removal uses the key's string form, the same string that was used above to look up
			// content.
			index.removeValue(key.toString());
		}
		
		// The processor produces no result value; its only effect is the update of the license
		// index.
		return null;
	}

	/** Performs the license analysis on the given added/changed file. */
	private void processAddedOrChangedFile(TokenElementInfo tokenElementInfo) throws StorageException {
		LicenseInfoElement licenseInformation = getMostCriticalLicenseInformation(tokenElementInfo);
		if (licenseInformation != null) {
			index.setValue(tokenElementInfo.getUniformPath(), licenseInformation);
		} else {
			// Removing the entry means a file whose license comments have disappeared does not
			// keep its previous license information.
			index.removeValue(tokenElementInfo.getUniformPath());
		}
	}
	
	private LicenseInfoElement getMostCriticalLicenseInformation(TokenElementInfo tokenElementInfo) {
		// The tokens are first passed through unifyMultipleSingleLineComments, and only that
		// result, not the raw token list, is filtered and mapped below.
		List<IToken> mergedTokens = CommentAnalysisBase.unifyMultipleSingleLineComments(tokenElementInfo.getTokens());
		ITokenElement element = TokenElementIndexDeltaScope.convertToElement(tokenElementInfo);

		// Each token that passes isCopyrightComment yields exactly one LicenseInfoElement, so a
		// file with three matching comments gives a list of three.
		List<LicenseInfoElement> licenseInfos = CollectionUtils.filterAndMap(
				mergedTokens,
				CopyrightLicenseIndexUpdater::isCopyrightComment,
				token -> createLicenseInfoElement(element, token));

		if ( licenseInfos.isEmpty() ) {
			return null;
		}

		// The comparison uses only the license type through compareTo, and Collections.min keeps
		// the first of several equal minima, so among comments of the same type the earliest in
		// token order wins.
		return Collections.min(licenseInfos);
	}

	private LicenseInfoElement createLicenseInfoElement(ITokenElement element, IToken token) {
		String comment = token.getText();
		// Used only if the offset conversion below throws; for example, a token line number of 4
		// gives 5.
		int startLine = token.getLineNumber() + 1;
		try {
			startLine = element.convertUnfilteredOffsetToLine(element.getUnfilteredOffset(token.getOffset()));
		} catch (SolmeRioException e) {
			getLogger().warn("Was not able to calculate line number for " + element.getUniformPath());
		}
		return new LicenseInfoElement(element.getUniformPath(), comment, ELicenseType.getLicenseType(comment), startLine);
	}

	private static boolean isCopyrightComment(IToken token) {
		if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
			return false;
		}

		String commentInLowerCase = token.getText().toLowerCase();
		return commentInLowerCase.contains("copyright")
				|| commentInLowerCase.contains("license");
	}
}
