package com.melnevo.ui.build.compiler;

import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.ClosureCodingConvention;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.DiagnosticGroup;
import com.google.javascript.jscomp.DiagnosticGroups;
import com.google.javascript.jscomp.ImplicitNullabilityCheck;
import com.google.javascript.jscomp.lint.CheckJSDocStyle;
import com.google.javascript.jscomp.lint.CheckMissingSemicolon;
import com.google.javascript.jscomp.lint.CheckNullableReturn;
import com.google.javascript.jscomp.lint.CheckRedundantNullabilityModifier;
import com.google.javascript.jscomp.lint.CheckRequiresAndProvidesSorted;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Closure configuration that type-checks ES2017 input, emits ES5 and treats every diagnostic as an
 * error, except the groups listed here.
 */
public class SimpleClosureCompilerConfiguration extends ClosureCompilerConfigurationBase {

    /** Diagnostic groups which should not result in warnings, as they are too strict. */
    private static final List<DiagnosticGroup> OFF_GROUPS = Arrays.asList(
        /*
         * Reports error for accesses to properties (e.g., field or method names) that are not defined for the
         * associated object. As the client code needs to access mixed-in members and the compiler is not aware of this,
         * we turn off this warning.
         */
        DiagnosticGroups.MISSING_PROPERTIES,

        /*
         * Same reason as MISSING_PROPERTIES.
         */
        DiagnosticGroups.STRICT_MISSING_PROPERTIES,

        /*
         * Missing type declaration. If a type can not be determined, the result is that a warning is created. The check
         * provides not enough value.
         */
        DiagnosticGroups.REPORT_UNKNOWN_TYPES,

        /*
         * We don't care about sorting requires and provides statements.
         */
        new DiagnosticGroup(
                CheckRequiresAndProvidesSorted.REQUIRES_NOT_SORTED,
                CheckRequiresAndProvidesSorted.PROVIDES_NOT_SORTED));

    /** Diagnostic groups which should not result in warnings, as they are too strict. */
    private static final List<DiagnosticGroup> WARNING_GROUPS = Arrays.asList(
        /*
         * JSDoc contains @template annotation, but has more than one type variable. As we don't know if that actually is
         * a problem for Closure, the warning is more confusing than helpful.
         */
        DiagnosticGroups.TOO_MANY_TYPE_PARAMS,

        /* Missing @override annotation. No value in annotating all overridden methods. */
        DiagnosticGroups.MISSING_OVERRIDE,

        /* Reports that we have used '+' with x.toString(), which we never do because template strings. */
        DiagnosticGroups.STRICT_PRIMITIVE_OPERATORS,

        /*
         * Missing 'const' type information. Required to use pre-compiled bundles
         */
        DiagnosticGroups.MISSING_CONST_PROPERTY,

        /*
         * Use of deprecated APIs, e.g., Element.innerHTML or Element.outerHTML, which we do at the one or other place.
         */
        DiagnosticGroups.DEPRECATED,

        /*
         * Warns of missing type information in JSDoc, e.g., when using @template without @param. Not required for
         * the client code.
         */
        DiagnosticGroups.JSDOC_MISSING_TYPE,

        /*
         * Warns use of goog.base. It's a convention followed in Google, but not required by the client code.
         */
        DiagnosticGroups.USE_OF_GOOG_BASE,

        /*
         * Third party lint checks.
         */
        new DiagnosticGroup(
                CheckMissingSemicolon.MISSING_SEMICOLON,
                CheckJSDocStyle.MISSING_RETURN_JSDOC,
                CheckJSDocStyle.OPTIONAL_PARAM_NOT_MARKED_OPTIONAL,
                CheckJSDocStyle.MISSING_PARAMETER_JSDOC,
                CheckRedundantNullabilityModifier.REDUNDANT_NULLABILITY_MODIFIER_JSDOC,
                CheckNullableReturn.NULLABLE_RETURN_WITH_NAME,
                ImplicitNullabilityCheck.IMPLICITLY_NULLABLE_JSDOC));

    public SimpleClosureCompilerConfiguration(boolean instrumentForCoverage, File reportFolder) {
        // Public default uses simple optimizations; the protected constructor lets subclasses
        // choose another compilation level.
        super(instrumentForCoverage, reportFolder, CompilationLevel.SIMPLE_OPTIMIZATIONS);
    }

    protected SimpleClosureCompilerConfiguration(boolean instrumentForCoverage, File reportFolder,
            CompilationLevel compilationLevel) {
        super(instrumentForCoverage, reportFolder, compilationLevel);
    }

    @Override
    protected void initCustomCompilerOptions(CompilerOptions compilerOptions) {
        // Input may use ES2017 syntax, which is transpiled down to ES5 output.
        compilerOptions.setLanguageIn(CompilerOptions.LanguageMode.ECMASCRIPT_2017);
        compilerOptions.setLanguageOut(CompilerOptions.LanguageMode.ECMASCRIPT5);

        compilerOptions.setPrettyPrint(false);

        compilerOptions.setCodingConvention(new ClosureCodingConvention());

        compilerOptions.setCheckTypes(true);
        compilerOptions.setCheckSuspiciousCode(true);
        // Problems with global names and global this fail the compilation instead of only warning.
        compilerOptions.setCheckGlobalNamesLevel(CheckLevel.ERROR);
        compilerOptions.setCheckGlobalThisLevel(CheckLevel.ERROR);
        // Polyfills are added for newer library features the ES5 output cannot rely on.
        compilerOptions.setRewritePolyfills(true);

        setDiagnosticGroupCheckLevels();
    }

    private void setDiagnosticGroupCheckLevels() {
        // The blanket ERROR level must come first so the following OFF settings decide the final
        // level of the listed groups. Swapping the order would leave them at ERROR. Both lists end
        // up OFF.
        setCheckLevelForAll(getAllDiagnosticGroups(), CheckLevel.ERROR);

        setCheckLevelForAll(WARNING_GROUPS, CheckLevel.OFF);
        setCheckLevelForAll(OFF_GROUPS, CheckLevel.OFF);
    }
}
