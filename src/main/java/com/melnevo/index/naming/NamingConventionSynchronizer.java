/*
 * Runs naming-convention checks over the files added or changed in the content delta and writes
 * the resulting findings into a findings index. Framework parameters, one per language, fill the
 * pattern lists of eight analyzer objects kept in fields. process builds one token scope from the
 * delta. For each language it selects that language's resources from a deep clone of the scope and
 * runs the matching analyzer. The eight results are merged into one token resource and handed to a
 * FindingsIndexSynchronizer bound to the "naming-conventions" partition, so the setters are the
 * only way configured patterns reach the analysis that process runs.
 */
package com.melnevo.index.naming;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndexSynchronizer;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.CppNamingConventionAnalyzer;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.CsNamingConventionAnalyzer;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.GosuNamingConventionAnalyzer;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.JavaNamingConventionAnalyzer;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.MatlabNamingConventionAnalyzer;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.NamingConventionAnalyzer;
import org.solmerio.engine.sourcecode.analysis.shallowparsed.PhpNamingConventionAnalyzer;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenResourceSelector;
import org.solmerio.lib.commons.clone.DeepCloneException;

/**
 * This processor synchronizes findings to the index that result from
 * naming convention analysis (see
 * {@link org.solmerio.engine.sourcecode.analysis.shallowparsed.NamingConventionAnalyzer}).
 */
@ASolmeRioProcessor(description = "Performs naming convention analysis and synchronizes the corresponding findings.")
public class NamingConventionSynchronizer extends ContentIndexInputProcessorBase {

    /** Findings index. */
    @ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
    public FindingsIndex findingsIindex;

    /** Findings schema. */
    @ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
    public FindingsSchemaIndex findingsSchemaIndex;

    /** OScript {@link NamingConventionAnalyzer}. */
    private NamingConventionAnalyzer oscriptAnalyzer = new NamingConventionAnalyzer();

    /** Gosu {@link NamingConventionAnalyzer}. */
    private NamingConventionAnalyzer gosuAnalyzer = new GosuNamingConventionAnalyzer();

    /** Java {@link NamingConventionAnalyzer}. */
    private NamingConventionAnalyzer javaAnalyzer = new JavaNamingConventionAnalyzer();

    /** Cpp {@link NamingConventionAnalyzer}. */
    private NamingConventionAnalyzer cppAnalyzer = new CppNamingConventionAnalyzer();

    /** Cs {@link NamingConventionAnalyzer}. */
    private NamingConventionAnalyzer csAnalyzer = new CsNamingConventionAnalyzer();

    /** Javascript {@link NamingConventionAnalyzer}. */
    private NamingConventionAnalyzer javascriptAnalyzer = new NamingConventionAnalyzer();

    /** Matlab {@link NamingConventionAnalyzer}. */
    private NamingConventionAnalyzer matlabAnalyzer = new MatlabNamingConventionAnalyzer();

    /** PHP {@link NamingConventionAnalyzer}. */
    private NamingConventionAnalyzer phpAnalyzer = new PhpNamingConventionAnalyzer();

    /**
     * Setter parameter for the naming convention patterns of oscript resources
     */
    @ASolmeRioParameter(name = "oscript")
    public void setOscriptPatterns(
            @ASolmeRioAttribute(name = "modules") PatternList modulePattern,
            @ASolmeRioAttribute(name = "types") PatternList typePattern,
            @ASolmeRioAttribute(name = "methods") PatternList methodPattern,
            @ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
            @ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
            @ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
            @ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
            @ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
        // The eight lists are stored directly in the public pattern fields of the oscript
        // analyzer, one per name category: modules, types, methods, parameters, attributes, global
        // variables, local variables and constants. process later passes this same analyzer object
        // to analyzeNamingConventions, so these assignments are how the configured oscript
        // patterns take effect. oscriptAnalyzer is a plain NamingConventionAnalyzer rather than a
        // language-specific subclass.
        this.oscriptAnalyzer.modulePattern = modulePattern;
        this.oscriptAnalyzer.typePattern = typePattern;
        this.oscriptAnalyzer.methodPattern = methodPattern;
        this.oscriptAnalyzer.methodParameterPattern = methodParameterPattern;
        this.oscriptAnalyzer.attributePattern = attributePattern;
        this.oscriptAnalyzer.globalVariablePattern = globalVariablePattern;
        this.oscriptAnalyzer.localVariablePattern = localVariablePattern;
        // Every field is assigned rather than appended to, so calling this setter again replaces
        // all eight lists instead of adding to them.
        this.oscriptAnalyzer.constantPattern = constantPattern;
    }

    /**
     * Setter parameter for the naming convention patterns of gosu resources
     */
    @ASolmeRioParameter(name = "gosu")
    public void setGosuPatterns(
            @ASolmeRioAttribute(name = "modules") PatternList modulePattern,
            @ASolmeRioAttribute(name = "types") PatternList typePattern,
            @ASolmeRioAttribute(name = "methods") PatternList methodPattern,
            @ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
            @ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
            @ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
            @ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
            @ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
        // Uses the same mapping as the oscript setter, but the target is a
        // GosuNamingConventionAnalyzer. The attribute names in the parameter annotations, such as
        // "global-variables", decide which argument ends up in which field.
        this.gosuAnalyzer.modulePattern = modulePattern;
        this.gosuAnalyzer.typePattern = typePattern;
        this.gosuAnalyzer.methodPattern = methodPattern;
        this.gosuAnalyzer.methodParameterPattern = methodParameterPattern;
        this.gosuAnalyzer.attributePattern = attributePattern;
        this.gosuAnalyzer.globalVariablePattern = globalVariablePattern;
        this.gosuAnalyzer.localVariablePattern = localVariablePattern;
        this.gosuAnalyzer.constantPattern = constantPattern;
    }

    /**
     * Setter parameter for the naming convention patterns of java resources
     */
    @ASolmeRioParameter(name = "java")
    public void setJavaPatterns(
            @ASolmeRioAttribute(name = "modules") PatternList modulePattern,
            @ASolmeRioAttribute(name = "types") PatternList typePattern,
            @ASolmeRioAttribute(name = "methods") PatternList methodPattern,
            @ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
            @ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
            @ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
            @ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
            @ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
        // These patterns go into the JavaNamingConventionAnalyzer held in javaAnalyzer, which
        // process only runs on resources selected for ELanguage.JAVA.
        this.javaAnalyzer.modulePattern = modulePattern;
        this.javaAnalyzer.typePattern = typePattern;
        this.javaAnalyzer.methodPattern = methodPattern;
        this.javaAnalyzer.methodParameterPattern = methodParameterPattern;
        this.javaAnalyzer.attributePattern = attributePattern;
        this.javaAnalyzer.globalVariablePattern = globalVariablePattern;
        this.javaAnalyzer.localVariablePattern = localVariablePattern;
        this.javaAnalyzer.constantPattern = constantPattern;
    }

    /**
     * Setter parameter for the naming convention patterns of cpp resources
     */
    @ASolmeRioParameter(name = "cpp")
    public void setCppPatterns(
            @ASolmeRioAttribute(name = "modules") PatternList modulePattern,
            @ASolmeRioAttribute(name = "types") PatternList typePattern,
            @ASolmeRioAttribute(name = "methods") PatternList methodPattern,
            @ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
            @ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
            @ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
            @ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
            @ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
        // The C++ patterns reach cppAnalyzer, which process pairs with ELanguage.CPP when
        // selecting resources.
        this.cppAnalyzer.modulePattern = modulePattern;
        this.cppAnalyzer.typePattern = typePattern;
        this.cppAnalyzer.methodPattern = methodPattern;
        this.cppAnalyzer.methodParameterPattern = methodParameterPattern;
        this.cppAnalyzer.attributePattern = attributePattern;
        this.cppAnalyzer.globalVariablePattern = globalVariablePattern;
        this.cppAnalyzer.localVariablePattern = localVariablePattern;
        this.cppAnalyzer.constantPattern = constantPattern;
    }

    /**
     * Setter parameter for the naming convention patterns of cs resources
     */
    @ASolmeRioParameter(name = "cs")
    public void setCsPatterns(
            @ASolmeRioAttribute(name = "modules") PatternList modulePattern,
            @ASolmeRioAttribute(name = "types") PatternList typePattern,
            @ASolmeRioAttribute(name = "methods") PatternList methodPattern,
            @ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
            @ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
            @ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
            @ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
            @ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
        // The C# patterns reach csAnalyzer, which process pairs with ELanguage.CS.
        this.csAnalyzer.modulePattern = modulePattern;
        this.csAnalyzer.typePattern = typePattern;
        this.csAnalyzer.methodPattern = methodPattern;
        this.csAnalyzer.methodParameterPattern = methodParameterPattern;
        this.csAnalyzer.attributePattern = attributePattern;
        this.csAnalyzer.globalVariablePattern = globalVariablePattern;
        this.csAnalyzer.localVariablePattern = localVariablePattern;
        this.csAnalyzer.constantPattern = constantPattern;
    }

    /**
     * Setter parameter for the naming convention patterns of javascript resources
     */
    @ASolmeRioParameter(name = "javascript")
    public void setJavascriptPatterns(
            @ASolmeRioAttribute(name = "modules") PatternList modulePattern,
            @ASolmeRioAttribute(name = "types") PatternList typePattern,
            @ASolmeRioAttribute(name = "methods") PatternList methodPattern,
            @ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
            @ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
            @ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
            @ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
            @ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
        // javascriptAnalyzer is also the base NamingConventionAnalyzer, but it is a separate
        // instance from oscriptAnalyzer. Patterns stored here therefore stay apart from the
        // oscript ones even though both analyzers have the same type.
        this.javascriptAnalyzer.modulePattern = modulePattern;
        this.javascriptAnalyzer.typePattern = typePattern;
        this.javascriptAnalyzer.methodPattern = methodPattern;
        this.javascriptAnalyzer.methodParameterPattern = methodParameterPattern;
        this.javascriptAnalyzer.attributePattern = attributePattern;
        this.javascriptAnalyzer.globalVariablePattern = globalVariablePattern;
        this.javascriptAnalyzer.localVariablePattern = localVariablePattern;
        this.javascriptAnalyzer.constantPattern = constantPattern;
    }

    /**
     * Setter parameter for the naming convention patterns of matlab resources
     */
    @ASolmeRioParameter(name = "matlab")
    public void setMatlabPatterns(
            @ASolmeRioAttribute(name = "modules") PatternList modulePattern,
            @ASolmeRioAttribute(name = "types") PatternList typePattern,
            @ASolmeRioAttribute(name = "methods") PatternList methodPattern,
            @ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
            @ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
            @ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
            @ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
            @ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
        // The Matlab patterns reach the MatlabNamingConventionAnalyzer, which process pairs with
        // ELanguage.MATLAB.
        this.matlabAnalyzer.modulePattern = modulePattern;
        this.matlabAnalyzer.typePattern = typePattern;
        this.matlabAnalyzer.methodPattern = methodPattern;
        this.matlabAnalyzer.methodParameterPattern = methodParameterPattern;
        this.matlabAnalyzer.attributePattern = attributePattern;
        this.matlabAnalyzer.globalVariablePattern = globalVariablePattern;
        this.matlabAnalyzer.localVariablePattern = localVariablePattern;
        this.matlabAnalyzer.constantPattern = constantPattern;
    }

    /**
     * Setter parameter for the naming convention patterns of php resources
     */
    @ASolmeRioParameter(name = "php")
    public void setPhpPatterns(
            @ASolmeRioAttribute(name = "modules") PatternList modulePattern,
            @ASolmeRioAttribute(name = "types") PatternList typePattern,
            @ASolmeRioAttribute(name = "methods") PatternList methodPattern,
            @ASolmeRioAttribute(name = "parameters") PatternList methodParameterPattern,
            @ASolmeRioAttribute(name = "attributes") PatternList attributePattern,
            @ASolmeRioAttribute(name = "global-variables") PatternList globalVariablePattern,
            @ASolmeRioAttribute(name = "local-variables") PatternList localVariablePattern,
            @ASolmeRioAttribute(name = "constants") PatternList constantPattern) {
        // Each of the eight languages has its own analyzer instance created in its field
        // initializer. Patterns set through one language's parameter therefore never change
        // another language's analyzer.
        this.phpAnalyzer.modulePattern = modulePattern;
        this.phpAnalyzer.typePattern = typePattern;
        this.phpAnalyzer.methodPattern = methodPattern;
        this.phpAnalyzer.methodParameterPattern = methodParameterPattern;
        this.phpAnalyzer.attributePattern = attributePattern;
        this.phpAnalyzer.globalVariablePattern = globalVariablePattern;
        this.phpAnalyzer.localVariablePattern = localVariablePattern;
        this.phpAnalyzer.constantPattern = constantPattern;
    }

    /** {@inheritDoc} */
    @Override
    public Object process() throws SolmeRioException {
        // construct a token element scope from the delta files
        ITokenResource scope = TokenElementIndexDeltaScope.createScope(contentIndex,
                contentDelta.getAddedOrChangedKeysAsStrings(), false);

        // analyze naming conventions
        ITokenResource oscript = analyzeNamingConventions(scope, ELanguage.OSCRIPT, oscriptAnalyzer);
        // Every call receives the same scope object. analyzeNamingConventions deep-clones it
        // before selecting, so each language's selector and analyzer work on their own copy rather
        // than on the shared scope.
        ITokenResource gosu = analyzeNamingConventions(scope, ELanguage.GOSU, gosuAnalyzer);
        ITokenResource java = analyzeNamingConventions(scope, ELanguage.JAVA, javaAnalyzer);
        ITokenResource cpp = analyzeNamingConventions(scope, ELanguage.CPP, cppAnalyzer);
        ITokenResource cs = analyzeNamingConventions(scope, ELanguage.CS, csAnalyzer);
        ITokenResource javascript = analyzeNamingConventions(scope, ELanguage.JAVASCRIPT, javascriptAnalyzer);
        ITokenResource matlab = analyzeNamingConventions(scope, ELanguage.MATLAB, matlabAnalyzer);
        // The eight calls do not depend on each other's results. Each returns a separate resource,
        // and the results meet only when they are added to the merger below.
        ITokenResource php = analyzeNamingConventions(scope, ELanguage.PHP, phpAnalyzer);

        // merge the analyzed resources together
        TokenResourceSelector merger = new TokenResourceSelector();
        // The merger is initialised with this processor's info before any root is added, matching
        // how every helper processor in this class is set up.
        merger.init(getProcessorInfo());
        // allowEmpty is turned on because a delta may hold files of only some of the eight
        // languages, so some of the roots added below may carry no resources.
        merger.allowEmpty = true;
        // One root is added per language, in the same order as the analyses above. The merger
        // combines them into a single resource so findings are synchronized in one pass.
        merger.addRoot(oscript);
        merger.addRoot(gosu);
        merger.addRoot(java);
        merger.addRoot(cpp);
        merger.addRoot(cs);
        merger.addRoot(javascript);
        merger.addRoot(matlab);
        merger.addRoot(php);
        // merged holds the findings-bearing resources of all languages and is the only input
        // passed on to sychronizeFindings.
        ITokenResource merged = merger.process();

        // synchronize findings
        sychronizeFindings(merged);

        // The processor's effect is the write into findingsIindex done by sychronizeFindings, not
        // a returned value, so null is returned.
        return null;
    }

    /**
     * Synchronizes the findings.
     *
     * @param mergedScope
     *            The findings to synchronize.
     */
    private void sychronizeFindings(ITokenResource mergedScope) throws SolmeRioException {
        // A new synchronizer is created on each call, so no synchronizer state carries over
        // between runs. It is configured entirely through its public fields and setRoot before
        // process is called.
        FindingsIndexSynchronizer findingsIndexSynchronizer = new FindingsIndexSynchronizer();
        findingsIndexSynchronizer.init(getProcessorInfo());
        // All findings written here go to the "naming-conventions" partition, which keeps them
        // apart from findings that other processors write to other partitions of the same index.
        findingsIndexSynchronizer.findingIndexPartition = "naming-conventions";
        // The index and schema come from the two framework-injected fields of this class, the
        // "findings" and "findings-schema" parameters.
        findingsIndexSynchronizer.index = findingsIindex;
        findingsIndexSynchronizer.schemaIndex = findingsSchemaIndex;
        // readKey names the key under which the findings are read from the merged resources. It is
        // set to "findings" here.
        findingsIndexSynchronizer.readKey = "findings";
        // The changes come from the same contentDelta whose added-or-changed keys built the
        // analysis scope in process. The synchronizer is therefore given both the analyzed
        // resources and the delta they came from.
        findingsIndexSynchronizer.changes = contentDelta;
        // mergedScope is the single combined resource produced by the merger, covering all eight
        // languages.
        findingsIndexSynchronizer.setRoot(mergedScope);
        findingsIndexSynchronizer.process();
    }

    /**
     * Analyzes the naming conventions of the given scope.
     *
     * @param scope
     *            The scope to analyze.
     * @return The findings.
     */
    private ITokenResource analyzeNamingConventions(ITextResource scope, ELanguage language,
            NamingConventionAnalyzer analyzer)
            throws SolmeRioException {
        // Only the deep clone can throw DeepCloneException. Everything else here throws
        // SolmeRioException directly.
        try {
            // select the resources of the given language from a deep clone of the scope
            TokenResourceSelector selector = new TokenResourceSelector();
            // allowEmpty and the included language are set before the root is added and the
            // selector runs. With allowEmpty on, a language that has no files in the delta can
            // still yield a selection instead of failing this call.
            selector.allowEmpty = true;
            // Only one language is included, for example ELanguage.PHP when called with
            // phpAnalyzer. The analyzer therefore sees only resources of the language its patterns
            // were configured for.
            selector.addIncludedLanguage(language);
            selector.init(getProcessorInfo());
            // scope.deepClone() is the only call here that throws DeepCloneException. It is caught
            // below and wrapped in a SolmeRioException. Cloning means the selection is built from
            // a copy, so the shared scope passed in by process is not itself handed to the
            // selector.
            selector.addRoot(scope.deepClone());
            ITokenResource selection = selector.process();

            // analyze naming conventions
            analyzer.init(getProcessorInfo());
            // The analyzer is a long-lived field reused on each run. init and setRoot are
            // therefore called again every time, to rebind it to this processor's info and the
            // current selection before process.
            analyzer.setRoot(selection);
            // The finding group is the language constant's name. For example, a call with
            // ELanguage.CPP sets the group to "CPP", so findings of different languages land in
            // differently named groups.
            analyzer.findingGroupName = language.name();
            // The analyzer's result is returned as this language's findings resource and later
            // becomes one root of the merger in process.
            return analyzer.process();
        } catch (DeepCloneException e) {
            // The signature allows only SolmeRioException, so a failed deep clone is wrapped in one.
            throw new SolmeRioException(e);
        }
    }
}
