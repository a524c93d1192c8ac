/*
 * Enforces MISRA 21.6 by listing standard input/output function names for
 * UnwantedStatementsCheckBase, returned through getUnwantedMethods. The list holds byte-oriented
 * functions such as printf and fopen and wide-character ones such as wprintf and fgetwc. No
 * scanning logic lives in this class, because the check behaviour is inherited.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.ACheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * MISRA 21.6: The Standard Library input/output functions shall not be used.
 * 
 *
 */
@ACheck(name = "Forbidden Standard I/O-Functions", description = "The standard input and output functions defined in `<stdio.h>` and `<wchar.h>` shall not be used.", groupName = "Embedded Software", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.CPP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleset = ERuleset.MISRA, ruleId = "21.6")
public class ForbiddenStandardIOFunctionsCheck
        extends UnwantedStatementsCheckBase {

    /** Forbidden method names for MISRA rule 21.6 */
    public static final Set<String> FORBIDDEN_METHODS = CollectionUtils
            .asHashSet("fopen", "freopen", "fclose", "fflush", "setbuf",
                    "setvbuf", "fwide", "fread", "fwrite", "ftell", "fgetpos",
                    "fseek", "fsetpos", "rewind", "clearerr", "feof", "ferror",
                    "perror", "remove", "rename", "tmpfile", "tmpnam", "fgetwc",
                    "fgetws", "getwc", "getwchar", "fwscanf", "wscanf",
                    "vfwscanf", "vwscanf", "fputwc", "fputws", "putwc",
                    "putwchar", "fwprintf", "wprintf", "vfwprintf", "vwprintf",
                    "ungetwc", "fgetc", "fgets", "fprintf", "fputc", "fputs",
                    "fread", "fscanf", "fwrite", "getc", "getchar", "gets",
                    "printf", "putc", "putchar", "puts", "scanf", "ungetc",
                    "vfprintf", "vfscanf", "vprintf", "vscanf");

    /**
     * Overrides the base class hook, so adding or removing a forbidden function only means editing
     * the argument list of FORBIDDEN_METHODS.
     */
    @Override
    protected Set<String> getUnwantedMethods() {
        // Returns the static FORBIDDEN_METHODS instance. fread and fwrite are each passed to
        // asHashSet twice, but a Set holds each element once, so each appears in the returned set
        // a single time.
        return FORBIDDEN_METHODS;
    }
}
