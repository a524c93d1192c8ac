package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.cpp.misra.UnfilteredEntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * 
 * Base Class to check if a certain header file is included.
 *
 */
public abstract class DoNotUseIncludeCheckBase extends
        UnfilteredEntityCheckBase {
    @Override
    protected String getXPathSelectionString() {
        // Selects META entities at any depth, so include directives nested inside other entities
        // are inspected too.
        return "//META";
    }

    /**
     * Checks if the entity contains a #include directive. If the #include
     * directive contains the illegal file name, a finding is generated.
     */
    @Override
    protected void processEntity(ShallowEntity entity) throws CheckException {
        UnmodifiableList<IToken> includedTokens = entity.includedTokens();
        // Only the first token is examined; the size check keeps META entities without tokens from
        // failing on get(0).
        if (includedTokens.size() >= 1
                && includedTokens.get(0).getType() == ETokenType.PREPROCESSOR_INCLUDE) {
            String tokenText = includedTokens.get(0).getText();

            // The name must sit directly inside the quotes or brackets: "#include <setjmp.h>"
            // matches, while "#include <sys/setjmp.h>" and "#include < setjmp.h >" do not.
            if (tokenText.contains("\"" + getIllegalHeaderFileName() + "\"")
                    || tokenText.contains(
                            "<" + getIllegalHeaderFileName() + ">")) {
                // The finding is reported only on the include directive token
                createFinding("The standard header file `"
                        + getIllegalHeaderFileName() + "` should not be used",
                        includedTokens.get(0));
            }
        }
    }

    /**
     * 
     * @return Returns the name of the header file that should not be used.
     */
    protected abstract String getIllegalHeaderFileName();
}
