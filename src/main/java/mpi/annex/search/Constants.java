/*
 * Holds the shared fonts and the constraint label colour, created once when the class loads and
 * used across the search panes.
 */
package mpi.annex.search;

import java.awt.Color;
import java.awt.Font;

/**
 * Fonts and colours shared by the search panes.
 */
public class Constants {
	public static final Font normalFont = new Font("Dialog", Font.PLAIN, 12);
	public static final Font bigBoldFont = new Font("Dialog", Font.BOLD, 14);
	public static final Color CONSTRAINT_LABEL_COLOR = new Color(200, 220, 255);
}
