/*
 * Turns comma-separated lines into tiers of a transcription. parseCSV takes the tier names from
 * the header and splits every line with splitLine, which keeps commas that stand inside double
 * quotes.
 */
package mpi.annex.data;

import java.util.ArrayList;

/**
 * Reads comma-separated values: the first line names the columns, each column becomes a tier
 * and each later line a row of annotations with one virtual time slot.
 */
public class CSVParser {

	public static void parseCSV(String[] lines, AnnexTranscription transcription) {
		if (lines.length == 0 || lines[0].trim().length() == 0) {
			return;
		}
		ArrayList names = splitLine(lines[0]);
		AnnexTier[] tiers = new AnnexTier[names.size()];
		for (int j = 0; j < tiers.length; j++) {
			tiers[j] = new AnnexTier(((String) names.get(j)).trim(), "text");
			tiers[j].participant = "unknown";
			tiers[j].hasVirtualTime = true;
		}
		// Rows get consecutive 300 ms slots: the first data row 0 to 300, the next 300 to 600.
		// Blank lines are skipped without using a slot.
		long fakeTime = 0L;
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].trim().length() == 0) {
				continue;
			}
			ArrayList cells = splitLine(lines[i]);
			// Cells beyond the header's columns are dropped, and empty cells add no annotation.
			// The id "i/j" is the line index and the column, e.g. "2/0".
			for (int j = 0; j < cells.size() && j < tiers.length; j++) {
				String cell = ((String) cells.get(j)).trim();
				if (cell.length() > 0) {
					tiers[j].addAnnotation(new AnnexAnnotation(cell, fakeTime, fakeTime + 300, false, "" + i + "/" + j));
				}
			}
			fakeTime += 300;
		}
		for (int j = 0; j < tiers.length; j++) {
			transcription.getTiers().add(tiers[j]);
		}
	}

	/**
	 * Splits at commas outside double quotes; a doubled quote inside quotes stands for one quote.
	 */
	private static ArrayList splitLine(String line) {
		ArrayList fields = new ArrayList();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				// E.g. a,"b,""c""" splits into a and b,"c": the comma inside the quotes is kept,
				// each doubled quote becomes one quote, and the outer quotes are dropped.
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append(c);
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (c == ',' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}
}
