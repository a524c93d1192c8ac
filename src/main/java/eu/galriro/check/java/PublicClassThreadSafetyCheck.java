package eu.galriro.check.java;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A couple of Java Standard Library classes were not designed to be thread safe. This check
 * identifies their usage in (static) global scope.
 */
@ACheck(name = "Non-thread-safe fields should not be static", description = "Not all classes in the standard Java library were written to be thread-safe. Using them in a multi-threaded manner is highly likely to cause data problems or exceptions at runtime. This rule raises a finding when an instance of `Calender`, `DateFormat`, `XPath` or `SchemaFactory` is marked static", groupName = "Correctness", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class PublicClassThreadSafetyCheck extends EntityFindingCheckBase {

	/** Message displayed by this check. */
	protected static final String FINDING_MESSAGE = "Non-thread-safe fields should not be static";

	/** Description for the check documentation. */
	protected static final String DESCRIPTION = "Not all classes in the standard Java library were written to be thread-safe. Using them in a multi-threaded manner is highly likely to cause data problems or exceptions at runtime. This rule raises a finding when an instance of `Calender`, `DateFormat`, `XPath` or `SchemaFactory` is marked static";

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		return FINDING_MESSAGE;
	}

	/** The set of concerned thread-safety instances */
	private static final Set<String> CONCERNED_INSTANCES = CollectionUtils.asUnmodifiableHashSet("DateFormat",
			"SimpleDateFormat", "Calendar", "GregorianCalendar", "SchemaFactory", "XPath");

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Every static field is selected, whatever its visibility or finality.
		return "//ATTRIBUTE[modifiers('static')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Matching is by token text against simple class names, so a qualified type such as
		// java.text.DateFormat still matches on its last token. The result is -1 when no listed
		// name occurs.
		int indexOfConcernedInstance = TokenStreamTextUtils.findFirst(entity.includedTokens(), CONCERNED_INSTANCES);

		if (indexOfConcernedInstance != -1) {
			// The result is -1 for a field without an initializer.
			int indexOfTokenEQ = TokenStreamUtils.firstTokenOfType(entity.includedTokens(), ETokenType.EQ);

			// NOTE: We also make sure that there is no thread-safe instances that is assigned to a new
			// static field first
			if (indexOfConcernedInstance < indexOfTokenEQ || indexOfTokenEQ == -1) {
				// The listed name must come before the '=', i.e. in the declared type. "static
				// DateFormat f = ..." and "static Calendar c;" are reported. "static Object o =
				// new SimpleDateFormat()" is not, because there the name follows the '='.
				createFinding("Field `" + entity.getName() + "` should not be static", entity);
			}
		}
	}

}
