/*
 * Maps each supported report format to a constructor reference of its parser, and createParser
 * looks up the format and calls that reference. Every call therefore yields a new parser object
 * rather than one shared across calls. The map is filled once, when the class is initialised, from
 * the listed pairs, and nothing else writes to it. A format without a pair is not supported here,
 * and asking for it fails at run time rather than at compile time, so adding a value to the format
 * enum also needs a new pair in this table.
 */
package com.melnevo.index.report;

import com.melnevo.index.report.astree.AstreeReportParser;
import com.melnevo.index.report.coverage.BullseyeReportParser;
import com.melnevo.index.report.coverage.CoberturaReportParser;
import com.melnevo.index.report.coverage.CtcReportParser;
import com.melnevo.index.report.coverage.DotCoverReportParser;
import com.melnevo.index.report.coverage.GcovReportParser;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser;
import com.melnevo.index.report.coverage.JaCoCoReportParser;
import com.melnevo.index.report.coverage.LcovReportParser;
import com.melnevo.index.report.coverage.MsCoverageReportParser;
import com.melnevo.index.report.coverage.SimpleCoverageReportParser;
import com.melnevo.index.report.coverage.TestDetailsReportParser;
import com.melnevo.index.report.coverage.TestwiseCoverageReportParser;
import com.melnevo.index.report.coverage.VsCoverageReportParser;
import com.melnevo.index.report.coverage.XrBaboonReportParser;
import com.melnevo.index.report.cppcheck.CppcheckReportParser;
import com.melnevo.index.report.parser.CSCompilerWarningsParser;
import com.melnevo.index.report.parser.ClangReportParser;
import com.melnevo.index.report.parser.CodeInspectorJsonParser;
import com.melnevo.index.report.parser.FindbugsReportParser;
import com.melnevo.index.report.parser.FxCopReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.IssueCsvReportParser;
import com.melnevo.index.report.parser.JUnitReportParser;
import com.melnevo.index.report.parser.ModelAdvisorReportParser;
import com.melnevo.index.report.parser.MsTestReportParser;
import com.melnevo.index.report.parser.PCLintReportParser;
import com.melnevo.index.report.parser.PyLintReportParser;
import com.melnevo.index.report.parser.SPCopReportParser;
import com.melnevo.index.report.parser.XUnitReportParser;
import com.melnevo.index.report.roslyn.RoslynReportParser;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A factory that takes an {@link EReportFormat} and returns the respective
 * {@link IReportParser}.
 */
public class ReportParserFactory {

    /**
     * Suppliers are stored instead of parser objects, so no parser is built until its format is
     * requested. CollectionUtils.asMap receives a fresh EnumMap together with the pairs, and that
     * EnumMap's keys follow the declaration order of EReportFormat, not the order of the pairs.
     * Each format appears in exactly one pair, and each parser class is used for one format only,
     * so a lookup can never pick between two competing parsers for the same report format.
     */
    private static final Map<EReportFormat, Supplier<IReportParser>> FACTORIES = CollectionUtils.asMap(
            new EnumMap<>(EReportFormat.class),
            Pair.createPair(EReportFormat.ASTREE, AstreeReportParser::new),
            Pair.createPair(EReportFormat.JACOCO, JaCoCoReportParser::new),
            Pair.createPair(EReportFormat.COBERTURA, CoberturaReportParser::new),
            Pair.createPair(EReportFormat.GCOV, GcovReportParser::new),
            Pair.createPair(EReportFormat.LCOV, LcovReportParser::new),
            Pair.createPair(EReportFormat.CTC, CtcReportParser::new),
            Pair.createPair(EReportFormat.XR_BABOON, XrBaboonReportParser::new),
            Pair.createPair(EReportFormat.MS_COVERAGE, MsCoverageReportParser::new),
            Pair.createPair(EReportFormat.VS_COVERAGE, VsCoverageReportParser::new),
            Pair.createPair(EReportFormat.DOT_COVER, DotCoverReportParser::new),
            Pair.createPair(EReportFormat.ROSLYN, RoslynReportParser::new),
            Pair.createPair(EReportFormat.SIMPLE, SimpleCoverageReportParser::new),
            Pair.createPair(EReportFormat.CPPCHECK, CppcheckReportParser::new),
            Pair.createPair(EReportFormat.PCLINT, PCLintReportParser::new),
            Pair.createPair(EReportFormat.CLANG, ClangReportParser::new),
            Pair.createPair(EReportFormat.PYLINT, PyLintReportParser::new),
            Pair.createPair(EReportFormat.FINDBUGS, FindbugsReportParser::new),
            Pair.createPair(EReportFormat.BULLSEYE, BullseyeReportParser::new),
            Pair.createPair(EReportFormat.FXCOP, FxCopReportParser::new),
            Pair.createPair(EReportFormat.SPCOP, SPCopReportParser::new),
            Pair.createPair(EReportFormat.JUNIT, JUnitReportParser::new),
            Pair.createPair(EReportFormat.XUNIT, XUnitReportParser::new),
            Pair.createPair(EReportFormat.MS_TEST, MsTestReportParser::new),
            Pair.createPair(EReportFormat.CS_COMPILER_WARNING, CSCompilerWarningsParser::new),
            Pair.createPair(EReportFormat.ISSUE_CSV, IssueCsvReportParser::new),
            Pair.createPair(EReportFormat.ISTANBUL, IstanbulJsonReportParser::new),
            Pair.createPair(EReportFormat.MODEL_ADVISOR, ModelAdvisorReportParser::new),
            Pair.createPair(EReportFormat.SAP_CODE_INSPECTOR, CodeInspectorJsonParser::new),
            Pair.createPair(EReportFormat.TESTWISE_COVERAGE, TestwiseCoverageReportParser::new),
            Pair.createPair(EReportFormat.TEST_LIST, TestDetailsReportParser::new));

    /** Creates an {@link IReportParser} for the given {@link EReportFormat}. */
    public static IReportParser createParser(EReportFormat format) {
        // computeIfAbsent is used only for its absent branch. For a listed format it returns the
        // stored supplier, whose get() then builds the parser. For a format with no pair the
        // mapping function throws before returning a value, so the map stays unchanged and the
        // exception reaches the caller. For example, a format missing from the table makes this
        // method throw with the message naming that format.
        return FACTORIES.computeIfAbsent(format, f -> {
            // AssertionError is an Error, not an Exception, so callers that catch only Exception
            // do not intercept a missing table entry.
            throw new AssertionError("Missing factory for report format " + f);
        }).get();
    }
}
