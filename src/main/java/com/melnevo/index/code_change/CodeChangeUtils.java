package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Util functions for code change calculation */
public class CodeChangeUtils {
    /**
     * Filters the given changes for changes which are newer (respective to the given base line
     * timestamp) and converts them to line regions. A base line timestamp of -1 keeps all changes.
     */
    public static List<ChangeRegion> filterAndConvertToLineRegions(ChangeRegions changes, String oldContent,
            long baseLineTimestamp) {
        LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(oldContent);
        List<ChangeRegion> changedRegions = new ArrayList<>();

        for (ChangeRegion changeRegion : changes.getRegions()) {
            // A baseline of -1 keeps every change. Otherwise a change is kept only if its
            // timestamp is strictly newer, so a change stamped exactly at the baseline is dropped.
            if (baseLineTimestamp == -1L
                    || baseLineTimestamp < changeRegion.getLastChangeTimestamp()) {
                changedRegions.add(convertToLineRegion(changeRegion, lineOffsetConverter));
            }
        }
        return changedRegions;
    }

    /**
     * Converts the given change region to a line region
     *
     * @param changeRegion
     *            The change region to be converted
     * @param lineOffsetConverter
     *            The {@link LineOffsetConverter} to use
     * @return The converted line region
     */
    private static ChangeRegion convertToLineRegion(ChangeRegion changeRegion,
            LineOffsetConverter lineOffsetConverter) {
        // Start and end are both resolved against the old content, so region offsets must refer to
        // that text. The result holds line numbers and keeps the original timestamp.
        int startLine = lineOffsetConverter.getLine(changeRegion.getStart());
        int endLine = lineOffsetConverter.getLine(changeRegion.getEnd());
        return new ChangeRegion(startLine, endLine, changeRegion.getLastChangeTimestamp());
    }

}
