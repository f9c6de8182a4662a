/*
 * Builds a Swing panel for a query over a three-by-three grid of text patterns, in which each row
 * is tied to a tier filter and neighbouring cells are linked by constraint labels that are set
 * through right-click popup menus. The constructor gets a query id and the available search modes
 * from the mediator, lays out the grid, and installs a Tab order over the nine cells. On Find,
 * checkQueryValidity vets the grid, and encodeQuery turns it into a splitter-joined string that
 * goes to the mediator together with a usage matrix. makeSaveableQuery then stores the screen
 * state in the search history, and setQuery later reads that state back. Four optional time limits
 * in milliseconds, where 0 means unset, live in fields shared by the dialogs, the encoder and the
 * save format.
 */
package mpi.annex.swingsearch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.MouseInputAdapter;

import mpi.annex.search.Constants;

/**
 * Acts as the action listener for every button and popup menu item it creates, so actionPerformed
 * tells them apart by comparing the event source with each field; it is also the SearchListener
 * handed to the domain panel, which lets domainChanged reset the grid.
 */
public class MultipleLayerSearchPanel extends JPanel implements SearchListener, ActionListener {

	/**
	 * Supplies the colours, modes, tier lists and persistent storage, and runs the query; every
	 * query-related call passes queryId along.
	 */
	private SearchMediator mediator;
	private Color backgroundColor;

	/**
	 * Obtained once from mediator.createQuery in the constructor; the domain panel, the result
	 * panel and each mediator call share it, so one instance of this panel works on one query.
	 */
	private String queryId;

	/**
	 * Built with this panel as its listener before the pattern grid exists, which is why
	 * resetPatterns and resetRelations test for null fields.
	 */
	private SearchDomainPanel domainPanel;

	private SearchResultPanel resultPanel;

	private JButton findButton;
	private JButton clearButton;

	/**
	 * Mode labels read from the mediator's counted search-mode list in the constructor; matchModes
	 * fills matchModeChooser, whose selected text decides whether patterns are compiled as regular
	 * expressions during validation.
	 */
	private String[] targetModes;
	private String[] caseModes;
	private String[] matchModes;

	private JComboBox targetModeChooser;
	private JComboBox caseModeChooser;
	private JComboBox matchModeChooser;

	/**
	 * Pattern cells numbered row by row: 1 2 3 on the top row, 4 5 6 in the middle and 7 8 9 at
	 * the bottom. The encoder, the save format, the Tab order and getMatrixUse all use this order.
	 */
	private JTextField patternField_1;
	private JTextField patternField_2;
	private JTextField patternField_3;
	private JTextField patternField_4;
	private JTextField patternField_5;
	private JTextField patternField_6;
	private JTextField patternField_7;
	private JTextField patternField_8;
	private JTextField patternField_9;

	/**
	 * Each label joins the two cells in its name: pairs that differ by 1 sit between cells of one
	 * row, and pairs that differ by 3 sit between rows. The visible text tells the validator that
	 * a relation is set, while the constraint code is what gets encoded.
	 */
	private ConstraintLabel relation_1_2;
	private ConstraintLabel relation_1_4;
	private ConstraintLabel relation_2_3;
	private ConstraintLabel relation_2_5;
	private ConstraintLabel relation_3_6;
	private ConstraintLabel relation_4_5;
	private ConstraintLabel relation_4_7;
	private ConstraintLabel relation_5_6;
	private ConstraintLabel relation_5_8;
	private ConstraintLabel relation_6_9;
	private ConstraintLabel relation_7_8;
	private ConstraintLabel relation_8_9;

	/**
	 * Tier filter for the top, middle and bottom row of cells; filled by fillTierConstraintsCombos
	 * and written after each row of the encoded query.
	 */
	private JComboBox layer1Tiers;
	private JComboBox layer2Tiers;
	private JComboBox layer3Tiers;

	/**
	 * The relation label on which the last popup menu was opened; the menu item handlers in
	 * actionPerformed write the chosen text and code into it.
	 */
	private JLabel popupSource;

	/**
	 * horizontalRelations serves the labels between cells of one row, verticalRelations the six
	 * labels between rows; MouseHandler picks one by the clicked label.
	 */
	private JPopupMenu horizontalRelations;
	private JPopupMenu verticalRelations;

	private JMenuItem hAnnEqual;
	private JMenuItem hAnnMore;
	private JMenuItem hAnnLess;
	private JMenuItem hMilEqual;
	private JMenuItem hMilMore;
	private JMenuItem hMilLess;
	private JMenuItem hNoConstraint;
	private JMenuItem hClear;

	private JMenuItem vFullyAligned;
	private JMenuItem vOverlap;
	private JMenuItem vLeftOverlap;
	private JMenuItem vRightOverlap;
	private JMenuItem vSurrounding;
	private JMenuItem vWithin;
	private JMenuItem vNoOverlap;
	private JMenuItem vBeginBeginEqual;
	private JMenuItem vBeginBeginLess;
	private JMenuItem vBeginBeginMore;
	private JMenuItem vBeginEndEqual;
	private JMenuItem vBeginEndLess;
	private JMenuItem vBeginEndMore;
	private JMenuItem vEndBeginEqual;
	private JMenuItem vEndBeginLess;
	private JMenuItem vEndBeginMore;
	private JMenuItem vEndEndEqual;
	private JMenuItem vEndEndLess;
	private JMenuItem vEndEndMore;
	private JMenuItem vNoConstraint;
	private JMenuItem vClear;
	
	/**
	 * Keeps earlier queries in the string form from makeSaveableQuery; Find adds to it and Clear
	 * resets it without dropping entries.
	 */
	private SearchHistoryPanel historyPanel;
	
	private JButton minDurationButton;
	private JButton maxDurationButton;
	private JButton beginAfterButton;
	private JButton endBeforeButton;
	
	/**
	 * Time limits in milliseconds, 0 meaning unset. The dialogs in actionPerformed refuse a value
	 * that makes the minimal duration exceed the maximal one or the begin-to-end window, or that
	 * puts beginAfter past endBefore; setQuery restores saved values without those tests.
	 */
	private long minimalDuration;
	private long maximalDuration;
	private long beginAfter;
	private long endBefore;
	

	/**
	 * Builds the panel top-down: the domain panel, the history, the mode row, the time buttons,
	 * the pattern grid and the Find row, followed by the result panel in the centre, and finally
	 * the popup menus and the Tab order. The query id is created first because both sub-panels and
	 * the mode lookup need it.
	 */
	public MultipleLayerSearchPanel(SearchMediator mediator) {
		this.mediator = mediator;
		backgroundColor = mediator.getBackgroundColor();
		setBackground(backgroundColor);
		queryId = mediator.createQuery();

		setLayout(new BorderLayout());

		JPanel definitionPanel = new JPanel();
		definitionPanel.setLayout(new BoxLayout(definitionPanel,
				BoxLayout.Y_AXIS));
		definitionPanel.setBackground(backgroundColor);
		add(definitionPanel, BorderLayout.NORTH);

		domainPanel = new SearchDomainPanel(mediator, queryId, this);
		definitionPanel.add(domainPanel);

		definitionPanel.add(Box.createVerticalStrut(20));
		
		historyPanel = new SearchHistoryPanel(this, backgroundColor);
		// Restores earlier queries stored under the key multipleTierHistory; the Find handler
		// writes the updated history back under the same key.
		historyPanel.setHistory(mediator.getPersistent("multipleTierHistory"));
		definitionPanel.add(historyPanel);

		definitionPanel.add(Box.createVerticalStrut(15));
		
		JPanel modePanel = new JPanel();
		modePanel.setBackground(backgroundColor);
		modePanel.setLayout(new BoxLayout(modePanel, BoxLayout.X_AXIS));

		JLabel modeLabel = new JLabel("Mode:");
		modeLabel.setFont(Constants.bigBoldFont);
		modePanel.add(Box.createHorizontalStrut(5));
		modePanel.add(modeLabel);
		modePanel.add(Box.createHorizontalStrut(10));

		// target mode
		int i = 0;
		// The list holds three counted groups, for target, case and match modes in that order: a
		// count string, then that many labels. For example ["2","a","b","1","c",...] gives target
		// modes a and b, and the case-mode count is then read at index 3. i always points at the
		// last item read, so each later group starts with i++.
		ArrayList searchModes = mediator.getSearchModes(queryId);
		int nTargetModes = Integer.parseInt((String) (searchModes.get(i))); 
		targetModes = new String[nTargetModes];
		for (int j = 0; j < nTargetModes; j++) {
			targetModes[j] = (String) searchModes.get(++i);
		}

		targetModeChooser = new JComboBox(targetModes);
		// The background is set only when os.name contains MAC; the same test is repeated for each
		// button and combo below.
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
			targetModeChooser.setBackground(backgroundColor);
		}
		modePanel.add(Box.createHorizontalStrut(5));

		i++;
		// Case mode
		int nCaseModes = Integer.parseInt((String) (searchModes.get(i)));
		caseModes = new String[nCaseModes];
		for (int j = 0; j < nCaseModes; j++) {
			caseModes[j] = (String) searchModes.get(++i);
		}

		caseModeChooser = new JComboBox(caseModes);
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
			caseModeChooser.setBackground(backgroundColor);
		}
		modePanel.add(caseModeChooser);

		// choose matchmode
		modePanel.add(Box.createHorizontalStrut(5));
		i++;
		int nMatchModes = Integer.parseInt((String) (searchModes.get(i)));
		matchModes = new String[nMatchModes];
		for (int j = 0; j < nMatchModes; j++) {
			matchModes[j] = (String) searchModes.get(++i);
		}

		// Filled item by item in the order of matchModes; a combo box selects the first item
		// added, so the first match mode is the initial choice.
		matchModeChooser = new JComboBox();
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
			matchModeChooser.setBackground(backgroundColor);
		}
		for (int j = 0; j < matchModes.length; j++) {
			matchModeChooser.addItem(matchModes[j]);
		}
		modePanel.add(matchModeChooser);

		// Clear resets the grid, the tier filters and the time limits, but not the mode choices.
		clearButton = new JButton("Clear");
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
			clearButton.setBackground(backgroundColor);
		}
		clearButton.addActionListener(this);
		modePanel.add(Box.createHorizontalGlue());
		modePanel.add(clearButton);

		modePanel.add(Box.createHorizontalStrut(30));

		definitionPanel.add(modePanel);

		definitionPanel.add(Box.createVerticalStrut(15));

		// Each of the four buttons opens an input dialog, and once a value is accepted the
		// button's label also shows that value.
		JPanel timeButtonPanel = new JPanel();
		timeButtonPanel.setBackground(backgroundColor);
		timeButtonPanel.setLayout(new BoxLayout(timeButtonPanel, BoxLayout.X_AXIS));
		timeButtonPanel.add(Box.createHorizontalStrut(30));

		minDurationButton = new JButton("Minimal Duration");
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
			minDurationButton.setBackground(backgroundColor);
		}
		minDurationButton.addActionListener(this);
		timeButtonPanel.add(minDurationButton);
		timeButtonPanel.add(Box.createHorizontalStrut(15));
		
		maxDurationButton = new JButton("Maximal Duration");
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
			maxDurationButton.setBackground(backgroundColor);
		}
		maxDurationButton.addActionListener(this);
		timeButtonPanel.add(maxDurationButton);
		timeButtonPanel.add(Box.createHorizontalStrut(15));
		
		beginAfterButton = new JButton("Begin After");
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
			beginAfterButton.setBackground(backgroundColor);
		}
		beginAfterButton.addActionListener(this);
		timeButtonPanel.add(beginAfterButton);
		timeButtonPanel.add(Box.createHorizontalStrut(15));
		
		endBeforeButton = new JButton("End Before");
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
			endBeforeButton.setBackground(backgroundColor);
		}
		endBeforeButton.addActionListener(this);
		timeButtonPanel.add(endBeforeButton);
		timeButtonPanel.add(Box.createHorizontalGlue());
		
        definitionPanel.add(timeButtonPanel);
        definitionPanel.add(Box.createVerticalStrut(20));

		// The grid is six side-by-side columns: columns 1, 3 and 5 hold the pattern cells with the
		// vertical relation labels between them, columns 2 and 4 hold the horizontal relation
		// labels, and column 6 holds the tier combos.
		JPanel patternPanel = new JPanel();
		patternPanel.setLayout(new BoxLayout(patternPanel, BoxLayout.X_AXIS));
		patternPanel.setBackground(backgroundColor);
		definitionPanel.add(patternPanel);

		patternPanel.add(Box.createHorizontalStrut(30));

		JPanel column1 = new JPanel();
		// One column with any number of rows and a 6 pixel gap between rows; GridLayout makes
		// every row the same height, so every column is filled to six rows to keep the rows in
		// line across columns.
		column1.setLayout(new GridLayout(0, 1, 0, 6));
		column1.setBackground(backgroundColor);
		patternPanel.add(column1);

		patternPanel.add(Box.createHorizontalStrut(5));

		JPanel column2 = new JPanel();
		column2.setLayout(new GridLayout(0, 1, 0, 6));
		column2.setBackground(backgroundColor);
		patternPanel.add(column2);

		patternPanel.add(Box.createHorizontalStrut(5));

		JPanel column3 = new JPanel();
		column3.setLayout(new GridLayout(0, 1, 0, 6));
		column3.setBackground(backgroundColor);
		patternPanel.add(column3);

		patternPanel.add(Box.createHorizontalStrut(5));

		JPanel column4 = new JPanel();
		column4.setLayout(new GridLayout(0, 1, 0, 6));
		column4.setBackground(backgroundColor);
		patternPanel.add(column4);

		patternPanel.add(Box.createHorizontalStrut(5));

		JPanel column5 = new JPanel();
		column5.setLayout(new GridLayout(0, 1, 0, 6));
		column5.setBackground(backgroundColor);
		patternPanel.add(column5);

		patternPanel.add(Box.createHorizontalStrut(20));

		JPanel column6 = new JPanel();
		column6.setLayout(new GridLayout(0, 1, 0, 6));
		column6.setBackground(backgroundColor);
		patternPanel.add(column6);

		patternPanel.add(Box.createHorizontalStrut(30));

		// One border instance and one mouse handler are shared by all twelve relation labels; the
		// handler tells the labels apart by the event source.
		Border border = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);

		MouseHandler mouseHandler = new MouseHandler();

		// Column 1 runs cell 1, label 1_4, cell 4, label 4_7, cell 7, so cells sit on grid rows 1,
		// 3 and 5 and the vertical labels on rows 2 and 4.
		patternField_1 = new JTextField(10);
		patternField_1.setFont(Constants.normalFont);
		patternField_1.setHorizontalAlignment(JTextField.CENTER);
		column1.add(patternField_1);

		// vertical relation, rows 1 and 2
		relation_1_4 = new ConstraintLabel();
		relation_1_4.setHorizontalAlignment(JLabel.CENTER);
		relation_1_4.setBorder(border);
		relation_1_4.addMouseListener(mouseHandler);
		column1.add(relation_1_4);

		patternField_4 = new JTextField(10);
		patternField_4.setFont(Constants.normalFont);
		patternField_4.setHorizontalAlignment(JTextField.CENTER);
		column1.add(patternField_4);

		// vertical relation, rows 2 and 3
		relation_4_7 = new ConstraintLabel();
		relation_4_7.setHorizontalAlignment(JLabel.CENTER);
		relation_4_7.setBorder(border);
		relation_4_7.addMouseListener(mouseHandler);
		column1.add(relation_4_7);

		patternField_7 = new JTextField(10);
		patternField_7.setFont(Constants.normalFont);
		patternField_7.setHorizontalAlignment(JTextField.CENTER);
		column1.add(patternField_7);

		// The sixth row is a 120 pixel strut, which keeps the column at least that wide because
		// GridLayout sizes a column to its widest child.
		column1.add(Box.createHorizontalStrut(120));

		// horizontal relations, between pattern columns 1 and 2
		relation_1_2 = new ConstraintLabel();
		relation_1_2.setHorizontalAlignment(JLabel.CENTER);
		relation_1_2.setBorder(border);
		relation_1_2.addMouseListener(mouseHandler);
		column2.add(relation_1_2);

		// The 1 pixel struts fill rows 2 and 4, so relation_1_2, relation_4_5 and relation_7_8
		// land on rows 1, 3 and 5, level with the cells they join.
		column2.add(Box.createHorizontalStrut(1));

		relation_4_5 = new ConstraintLabel();
		relation_4_5.addMouseListener(mouseHandler);
		relation_4_5.setHorizontalAlignment(JLabel.CENTER);
		relation_4_5.setBorder(border);
		column2.add(relation_4_5);

		column2.add(Box.createHorizontalStrut(1));

		relation_7_8 = new ConstraintLabel();
		relation_7_8.addMouseListener(mouseHandler);
		relation_7_8.setHorizontalAlignment(JLabel.CENTER);
		relation_7_8.setBorder(border);
		column2.add(relation_7_8);

		column2.add(Box.createHorizontalStrut(30));

		// Column 3 repeats the column 1 layout for cells 2, 5 and 8 and the labels between them.
		patternField_2 = new JTextField(10);
		patternField_2.setFont(Constants.normalFont);
		patternField_2.setHorizontalAlignment(JTextField.CENTER);
		column3.add(patternField_2);

		// vertical relation, rows 1 and 2
		relation_2_5 = new ConstraintLabel();
		relation_2_5.setHorizontalAlignment(JLabel.CENTER);
		relation_2_5.setBorder(border);
		relation_2_5.addMouseListener(mouseHandler);
		column3.add(relation_2_5);

		patternField_5 = new JTextField(10);
		patternField_5.setFont(Constants.normalFont);
		patternField_5.setHorizontalAlignment(JTextField.CENTER);
		column3.add(patternField_5);

		// vertical relation, rows 2 and 3
		relation_5_8 = new ConstraintLabel();
		relation_5_8.setHorizontalAlignment(JLabel.CENTER);
		relation_5_8.setBorder(border);
		relation_5_8.addMouseListener(mouseHandler);
		column3.add(relation_5_8);

		patternField_8 = new JTextField(10);
		patternField_8.setFont(Constants.normalFont);
		patternField_8.setHorizontalAlignment(JTextField.CENTER);
		column3.add(patternField_8);

		column3.add(Box.createHorizontalStrut(120));

		// horizontal relations, between pattern columns 2 and 3
		relation_2_3 = new ConstraintLabel();
		relation_2_3.addMouseListener(mouseHandler);
		relation_2_3.setHorizontalAlignment(JLabel.CENTER);
		relation_2_3.setBorder(border);
		column4.add(relation_2_3);

		column4.add(Box.createHorizontalStrut(1));

		relation_5_6 = new ConstraintLabel();
		relation_5_6.addMouseListener(mouseHandler);
		relation_5_6.setHorizontalAlignment(JLabel.CENTER);
		relation_5_6.setBorder(border);
		column4.add(relation_5_6);

		column4.add(Box.createHorizontalStrut(1));

		relation_8_9 = new ConstraintLabel();
		relation_8_9.addMouseListener(mouseHandler);
		relation_8_9.setHorizontalAlignment(JLabel.CENTER);
		relation_8_9.setBorder(border);
		column4.add(relation_8_9);

		column4.add(Box.createHorizontalStrut(30));

		// Column 5 repeats it again for cells 3, 6 and 9, the right edge of the grid, which has no
		// horizontal label to its right.
		patternField_3 = new JTextField(10);
		patternField_3.setFont(Constants.normalFont);
		patternField_3.setHorizontalAlignment(JTextField.CENTER);
		column5.add(patternField_3);

		// vertical relation, rows 1 and 2
		relation_3_6 = new ConstraintLabel();
		relation_3_6.setHorizontalAlignment(JLabel.CENTER);
		relation_3_6.setBorder(border);
		relation_3_6.addMouseListener(mouseHandler);
		column5.add(relation_3_6);

		patternField_6 = new JTextField(10);
		patternField_6.setFont(Constants.normalFont);
		patternField_6.setHorizontalAlignment(JTextField.CENTER);
		column5.add(patternField_6);

		// vertical relation, rows 2 and 3
		relation_6_9 = new ConstraintLabel();
		relation_6_9.setHorizontalAlignment(JLabel.CENTER);
		relation_6_9.setBorder(border);
		relation_6_9.addMouseListener(mouseHandler);
		column5.add(relation_6_9);

		patternField_9 = new JTextField(10);
		patternField_9.setFont(Constants.normalFont);
		patternField_9.setHorizontalAlignment(JTextField.CENTER);
		column5.add(patternField_9);

		column5.add(Box.createHorizontalStrut(120));

		// All three tier combos share one preferred size; setMaximumRowCount(20) lets the
		// drop-down list show up to 20 entries before it scrolls.
		Dimension comboSize = new Dimension(200, 28);
		layer1Tiers = new JComboBox();
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
			layer1Tiers.setBackground(backgroundColor);
		}
		layer1Tiers.setMaximumRowCount(20);
		layer1Tiers.setPreferredSize(comboSize);

		layer2Tiers = new JComboBox();
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
			layer2Tiers.setBackground(backgroundColor);
		}
		layer2Tiers.setMaximumRowCount(20);
		layer2Tiers.setPreferredSize(comboSize);

		layer3Tiers = new JComboBox();
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
			layer3Tiers.setBackground(backgroundColor);
		}
		layer3Tiers.setMaximumRowCount(20);
		layer3Tiers.setPreferredSize(comboSize);

		// The vertical struts take rows 2 and 4, so each combo sits level with the row of cells it
		// filters.
		column6.add(layer1Tiers);
		column6.add(Box.createVerticalStrut(32));
		column6.add(layer2Tiers);
		column6.add(Box.createVerticalStrut(32));
		column6.add(layer3Tiers);

		column6.add(Box.createHorizontalStrut(150));

		JPanel findPanel = new JPanel();
		findPanel.setLayout(new BoxLayout(findPanel, BoxLayout.X_AXIS));
		findPanel.setBackground(backgroundColor);
		// Find is the only control that submits a query; its handler validates the grid first.
		findButton = new JButton("Find");
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
			findButton.setBackground(backgroundColor);
		}
		findButton.addActionListener(this);
		findPanel.add(Box.createHorizontalStrut(30));
		findPanel.add(findButton);
		findPanel.add(Box.createHorizontalGlue());
		findPanel.add(Box.createHorizontalStrut(30));
		definitionPanel.add(findPanel);

		definitionPanel.add(Box.createVerticalStrut(10));

		// Created with the same queryId, so it shows the results of the query this panel submits;
		// the Find handler calls its startUpdating.
		resultPanel = new SearchResultPanel(mediator, queryId);
		add(resultPanel, BorderLayout.CENTER);

		// The first three items ask for an annotation count and the next three for milliseconds;
		// getConstraintValue picks its prompt from the item text, which is also the title of its
		// dialog.
		horizontalRelations = new JPopupMenu();

		hAnnEqual = new JMenuItem("= N annotations");
		hAnnEqual.addActionListener(this);
		horizontalRelations.add(hAnnEqual);

		hAnnMore = new JMenuItem("> N annotations");
		hAnnMore.addActionListener(this);
		horizontalRelations.add(hAnnMore);

		hAnnLess = new JMenuItem("< N annotations");
		hAnnLess.addActionListener(this);
		horizontalRelations.add(hAnnLess);

		horizontalRelations.addSeparator();

		hMilEqual = new JMenuItem("= X milliseconds");
		hMilEqual.addActionListener(this);
		horizontalRelations.add(hMilEqual);

		hMilMore = new JMenuItem("> X milliseconds");
		hMilMore.addActionListener(this);
		horizontalRelations.add(hMilMore);

		hMilLess = new JMenuItem("< X milliseconds");
		hMilLess.addActionListener(this);
		horizontalRelations.add(hMilLess);

		horizontalRelations.addSeparator();

		// No constraint and Clear both set the code to cns none but differ in label text, which
		// the validator reads.
		hNoConstraint = new JMenuItem("No constraint");
		hNoConstraint.addActionListener(this);
		horizontalRelations.add(hNoConstraint);

		hClear = new JMenuItem("Clear");
		hClear.addActionListener(this);
		horizontalRelations.add(hClear);

		// The first seven items set a fixed code; the twelve time-difference items ask for X
		// through getConstraintValue, which shows its milliseconds prompt because their text
		// contains msec.
		verticalRelations = new JPopupMenu();

		vFullyAligned = new JMenuItem("Fully aligned");
		vFullyAligned.addActionListener(this);
		verticalRelations.add(vFullyAligned);

		vOverlap = new JMenuItem("Overlap");
		vOverlap.addActionListener(this);
		verticalRelations.add(vOverlap);

		vLeftOverlap = new JMenuItem("Left overlap");
		vLeftOverlap.addActionListener(this);
		verticalRelations.add(vLeftOverlap);

		vRightOverlap = new JMenuItem("Right overlap");
		vRightOverlap.addActionListener(this);
		verticalRelations.add(vRightOverlap);

		vSurrounding = new JMenuItem("Surrounding");
		vSurrounding.addActionListener(this);
		verticalRelations.add(vSurrounding);

		vWithin = new JMenuItem("Within");
		vWithin.addActionListener(this);
		verticalRelations.add(vWithin);

		vNoOverlap = new JMenuItem("No overlap");
		vNoOverlap.addActionListener(this);
		verticalRelations.add(vNoOverlap);

		verticalRelations.addSeparator();

		vBeginBeginEqual = new JMenuItem("begin time - begin time = X msec");
		vBeginBeginEqual.addActionListener(this);
		verticalRelations.add(vBeginBeginEqual);

		vBeginBeginLess = new JMenuItem("begin time - begin time < X msec");
		vBeginBeginLess.addActionListener(this);
		verticalRelations.add(vBeginBeginLess);

		vBeginBeginMore = new JMenuItem("begin time - begin time > X msec");
		vBeginBeginMore.addActionListener(this);
		verticalRelations.add(vBeginBeginMore);

		verticalRelations.addSeparator();

		vBeginEndEqual = new JMenuItem("begin time - end time = X msec");
		vBeginEndEqual.addActionListener(this);
		verticalRelations.add(vBeginEndEqual);

		vBeginEndLess = new JMenuItem("begin time - end time < X msec");
		vBeginEndLess.addActionListener(this);
		verticalRelations.add(vBeginEndLess);

		vBeginEndMore = new JMenuItem("begin time - end time > X msec");
		vBeginEndMore.addActionListener(this);
		verticalRelations.add(vBeginEndMore);

		verticalRelations.addSeparator();

		vEndBeginEqual = new JMenuItem("end time - begin time = X msec");
		vEndBeginEqual.addActionListener(this);
		verticalRelations.add(vEndBeginEqual);

		vEndBeginLess = new JMenuItem("end time - begin time < X msec");
		vEndBeginLess.addActionListener(this);
		verticalRelations.add(vEndBeginLess);

		vEndBeginMore = new JMenuItem("end time - begin time > X msec");
		vEndBeginMore.addActionListener(this);
		verticalRelations.add(vEndBeginMore);

		verticalRelations.addSeparator();

		vEndEndEqual = new JMenuItem("end time - end time = X msec");
		vEndEndEqual.addActionListener(this);
		verticalRelations.add(vEndEndEqual);

		vEndEndLess = new JMenuItem("end time - end time < X msec");
		vEndEndLess.addActionListener(this);
		verticalRelations.add(vEndEndLess);

		vEndEndMore = new JMenuItem("end time - end time > X msec");
		vEndEndMore.addActionListener(this);
		verticalRelations.add(vEndEndMore);

		verticalRelations.addSeparator();

		vNoConstraint = new JMenuItem("No constraint");
		vNoConstraint.addActionListener(this);
		verticalRelations.add(vNoConstraint);

		vClear = new JMenuItem("Clear");
		vClear.addActionListener(this);
		verticalRelations.add(vClear);

		// for focus traversal policy of that panel
		Vector order = new Vector();
		// Only the nine cells, in reading order, go into the list; the policy built from it
		// returns no other component.
		order.add(patternField_1);
		order.add(patternField_2);
		order.add(patternField_3);
		order.add(patternField_4);
		order.add(patternField_5);
		order.add(patternField_6);
		order.add(patternField_7);
		order.add(patternField_8);
		order.add(patternField_9);
		
		// setFocusTraversalPolicyProvider is looked up by reflection, so on a runtime without it
		// the panel is still built: NoSuchMethodException is caught and printed, and the custom
		// policy is installed anyway.
		try {
			/*
			 * try to allow cycling through the focusable components
			 * of this panel when using the TAB key. 
			 */
			Method sftppMethod = Container.class.
				getDeclaredMethod("setFocusTraversalPolicyProvider",
				                  new Class[] {Boolean.TYPE});

			if (sftppMethod != null) {
				sftppMethod.invoke(this, new Object[] {new Boolean(true)});
			}

		} catch(InvocationTargetException ite) {
		System.out.println("Cannot set traversal policy: InvocationTargetException " + ite);
		} catch(NoSuchMethodException nsme) {
			System.out.println("Cannot set traversal policy: NoSuchMethodException " + nsme);
		} catch(IllegalAccessException iae) {
			System.out.println("Cannot set traversal policy: IllegalAccessException " + iae);
		}
		
		// Installed last, once all nine fields exist; the policy keeps its own copy of the list.
		setFocusTraversalPolicy(new MyOwnFocusTraversalPolicy(order));
	}

	/**
	 * Refills the three tier combos identically: All Tiers first, then every tier type,
	 * participant and tier name from the mediator, each prefixed with its kind. The loop sleeps
	 * 200 ms at a time until all three combos are assigned, and an interrupt only ends one sleep
	 * early. The prefixed text is what the encoder and the save format pass on.
	 */
	public void fillTierConstraintsCombos() {
		// wait until the combo boxes have been created
		while (layer1Tiers == null || layer2Tiers == null
				|| layer3Tiers == null) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ie) {
			}
		}

		// Index 0 is always All Tiers, which the Clear handler relies on when it selects index 0.
		layer1Tiers.removeAllItems();
		layer1Tiers.addItem(" All Tiers ");
		layer2Tiers.removeAllItems();
		layer2Tiers.addItem(" All Tiers ");
		layer3Tiers.removeAllItems();
		layer3Tiers.addItem(" All Tiers ");

		// type
		ArrayList tierTypes = mediator.getTierTypes(queryId);
		// Example: tier types A and B, one participant P and no tier names give four entries: All
		// Tiers, Tier Type: A, Tier Type: B, Participant: P.
		for (int i = 0; i < tierTypes.size(); i++) {
			layer1Tiers.addItem(" Tier Type: " + tierTypes.get(i));
			layer2Tiers.addItem(" Tier Type: " + tierTypes.get(i));
			layer3Tiers.addItem(" Tier Type: " + tierTypes.get(i));
		}

		// participant
		ArrayList participants = mediator.getParticipants(queryId);
		for (int i = 0; i < participants.size(); i++) {
			layer1Tiers.addItem(" Participant: " + participants.get(i));
			layer2Tiers.addItem(" Participant: " + participants.get(i));
			layer3Tiers.addItem(" Participant: " + participants.get(i));
		}

		// tier
		ArrayList tierNames = mediator.getTierNames(queryId);
		for (int i = 0; i < tierNames.size(); i++) {
			layer1Tiers.addItem(" Tier Name: " + tierNames.get(i));
			layer2Tiers.addItem(" Tier Name: " + tierNames.get(i));
			layer3Tiers.addItem(" Tier Name: " + tierNames.get(i));
		}

	}

	/**
	 * From SearchListener interface.
	 */
	public void domainChanged() {
		// Empties every cell and relation and rebuilds the tier lists for the new domain, after
		// which validate() lays out the panel again; the time limits, the mode choices and the
		// history stay as they are.
		resetPatterns();
		resetRelations();

		fillTierConstraintsCombos();
		validate();
	}

	/**
	 * From SearchListener interface.
	 */
	public void queryStopped() {
		// ignore;
	}
	
	/**
	 * Queries in saveable form have to be split up and processed.
	 */
	public void setQuery(String savedQuery) {
		// Reads back a string made by makeSaveableQuery, whose leading splitter puts the case mode
		// at index 1. Indexes 3 to 11 are cells 1 to 9, 12 to 23 are text and code pairs for
		// labels 1_2, 2_3, 4_5, 5_6, 7_8 and 8_9, 24 to 35 are the same for labels 1_4, 2_5, 3_6,
		// 4_7, 5_8 and 6_9, 36 to 38 are the tier items, and 39 holds the times. String.split
		// takes a regex, but the splitter has no special characters.
		String[] q = savedQuery.split("xxxSAFE_SPLITTERxxx");

		// setSelectedItem on these non-editable combos leaves the selection unchanged when the
		// saved text is not among the items, for example a tier name absent from the current
		// domain.
		caseModeChooser.setSelectedItem(q[1]);
		matchModeChooser.setSelectedItem(q[2]);

		patternField_1.setText(q[3]);
		patternField_2.setText(q[4]);
		patternField_3.setText(q[5]);
		patternField_4.setText(q[6]);
		patternField_5.setText(q[7]);
		patternField_6.setText(q[8]);
		patternField_7.setText(q[9]);
		patternField_8.setText(q[10]);
		patternField_9.setText(q[11]);

		// Text and code are restored separately, so the label looks and encodes exactly as it did
		// when saved.
		relation_1_2.setText(q[12]);
		relation_1_2.constraint = q[13];
		relation_2_3.setText(q[14]);
		relation_2_3.constraint = q[15];
		relation_4_5.setText(q[16]);
		relation_4_5.constraint = q[17];
		relation_5_6.setText(q[18]);
		relation_5_6.constraint = q[19];
		relation_7_8.setText(q[20]);
		relation_7_8.constraint = q[21];
		relation_8_9.setText(q[22]);
		relation_8_9.constraint = q[23];

		relation_1_4.setText(q[24]);
		relation_1_4.constraint = q[25];
		relation_2_5.setText(q[26]);
		relation_2_5.constraint = q[27];
		relation_3_6.setText(q[28]);
		relation_3_6.constraint = q[29];
		relation_4_7.setText(q[30]);
		relation_4_7.constraint = q[31];
		relation_5_8.setText(q[32]);
		relation_5_8.constraint = q[33];
		relation_6_9.setText(q[34]);
		relation_6_9.constraint = q[35];

		layer1Tiers.setSelectedItem(q[36]);
		layer2Tiers.setSelectedItem(q[37]);
		layer3Tiers.setSelectedItem(q[38]);
		
		// time constraints, four values in ms separated by :
		String[] times = q[39].split(":");
		
		// min duration
		minimalDuration = Long.parseLong(times[0]);
		// Each time value at or below 0 is stored as 0 and its button shows the bare label; a
		// positive one is shown through SearchUtil.formatShortTimeString. For example 0:5000:0:0
		// sets only the maximal duration. Text that is not a number makes Long.parseLong throw
		// NumberFormatException.
		if (minimalDuration <= 0) {
			minDurationButton.setText("Minimal Duration");
			minimalDuration = 0l;
		} else if (minimalDuration > 0) {
			minDurationButton.setText("Minimal Duration: " + SearchUtil.formatShortTimeString(minimalDuration));
		}
		
		// max duration
		maximalDuration = Long.parseLong(times[1]);
		if (maximalDuration <= 0) {
			maxDurationButton.setText("Maximal Duration");
			maximalDuration = 0l;
		} else if (maximalDuration > 0) {
			maxDurationButton.setText("Maximal Duration: " + SearchUtil.formatShortTimeString(maximalDuration));
		}
		
		// begin after
		beginAfter = Long.parseLong(times[2]);
		if (beginAfter <= 0) {
			beginAfterButton.setText("Begin After");
			beginAfter = 0;
		} else if (beginAfter > 0) {
			beginAfterButton.setText("Begin After: " + SearchUtil.formatShortTimeString(beginAfter));
		}
		
		// end before
		endBefore = Long.parseLong(times[3]);
		if (endBefore <= 0) {
			endBeforeButton.setText("End Before");
			endBefore = 0l;
		} else if (endBefore > 0) {
			endBeforeButton.setText("End Before: " + SearchUtil.formatShortTimeString(endBefore));
		}
	}

	/**
	 * Makes a query saveable, so that it can be stored and restored later in its original state (ui-wise).
	 * The query is returned as a string where the individual pieces of the query are joined
	 * with splitters.
	 */
	public String makeSaveableQuery() {
		// Pieces go in the order setQuery reads them: case mode, match mode, cells 1 to 9, twelve
		// label text and code pairs, the three tier items, then the four times joined by colons.
		// Cell text must not contain the splitter, or setQuery would read every later piece at a
		// shifted index.
		return "xxxSAFE_SPLITTERxxx"
				+ caseModeChooser.getSelectedItem()
				+ "xxxSAFE_SPLITTERxxx"
				+ matchModeChooser.getSelectedItem()
				+ "xxxSAFE_SPLITTERxxx"
				+ patternField_1.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ patternField_2.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ patternField_3.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ patternField_4.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ patternField_5.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ patternField_6.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ patternField_7.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ patternField_8.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ patternField_9.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_1_2.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_1_2.constraint
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_2_3.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_2_3.constraint
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_4_5.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_4_5.constraint
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_5_6.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_5_6.constraint
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_7_8.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_7_8.constraint
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_8_9.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_8_9.constraint
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_1_4.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_1_4.constraint
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_2_5.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_2_5.constraint
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_3_6.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_3_6.constraint
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_4_7.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_4_7.constraint
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_5_8.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_5_8.constraint
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_6_9.getText()
				+ "xxxSAFE_SPLITTERxxx"
				+ relation_6_9.constraint
				+ "xxxSAFE_SPLITTERxxx"
				+ layer1Tiers.getSelectedItem()
				+ "xxxSAFE_SPLITTERxxx"
				+ layer2Tiers.getSelectedItem()
				+ "xxxSAFE_SPLITTERxxx"
				+ layer3Tiers.getSelectedItem()
				+ "xxxSAFE_SPLITTERxxx"
				+ (minimalDuration + ":" + maximalDuration + ":" + beginAfter + ":" + endBefore);
	}
	
	/**
	 * Builds the string passed to mediator.doQuery: a header with the time limits, then for each
	 * cell in reading order its pattern, the mode string, the code of the relation to its right
	 * and the code of the relation below, with the row's tier item after every third cell. Only
	 * constraint codes go in, never label text.
	 */
	private String encodeQuery() {
		// Every cell gets the same mode string: the fixed Annotation part, the case mode and the
		// match mode, joined by the mode splitter.
		String mode = " Annotation" + "xxxMODE_SPLITTERxxx"
				+ caseModeChooser.getSelectedItem()
				+ "xxxMODE_SPLITTERxxx"
				+ matchModeChooser.getSelectedItem();

		// The four limits lead the header in the order minimal, maximal, begin after, end before,
		// followed by fixed numbers; with only a 5000 ms maximum the header starts 0,5000,0,0.
		String query = minimalDuration + "," + maximalDuration + "," + beginAfter + "," + endBefore + ",3, 3, 1, 1, 1" + "xxxSAFE_SPLITTERxxx";

		// layer 1
		query += patternField_1.getText() + "xxxSAFE_SPLITTERxxx" + mode
				+ "xxxSAFE_SPLITTERxxx";
		// For each cell the right-hand relation comes first and the lower one second.
		query += relation_1_2.constraint + "xxxSAFE_SPLITTERxxx";
		query += relation_1_4.constraint + "xxxSAFE_SPLITTERxxx";

		query += patternField_2.getText() + "xxxSAFE_SPLITTERxxx" + mode
				+ "xxxSAFE_SPLITTERxxx";
		query += relation_2_3.constraint + "xxxSAFE_SPLITTERxxx";
		query += relation_2_5.constraint + "xxxSAFE_SPLITTERxxx";

		query += patternField_3.getText() + "xxxSAFE_SPLITTERxxx" + mode
				+ "xxxSAFE_SPLITTERxxx";
		// Cell 3 ends its row, so its right-hand slot holds cns none; cell 6 gets the same below.
		query += "cns none" + "xxxSAFE_SPLITTERxxx";
		query += relation_3_6.constraint + "xxxSAFE_SPLITTERxxx";

		// The row's tier filter follows its three cells, so the reader can match each filter to
		// its row by position.
		query += layer1Tiers.getSelectedItem() + "xxxSAFE_SPLITTERxxx";

		// layer 2
		query += patternField_4.getText() + "xxxSAFE_SPLITTERxxx" + mode
				+ "xxxSAFE_SPLITTERxxx";
		query += relation_4_5.constraint + "xxxSAFE_SPLITTERxxx";
		query += relation_4_7.constraint + "xxxSAFE_SPLITTERxxx";

		query += patternField_5.getText() + "xxxSAFE_SPLITTERxxx" + mode
				+ "xxxSAFE_SPLITTERxxx";
		query += relation_5_6.constraint + "xxxSAFE_SPLITTERxxx";
		query += relation_5_8.constraint + "xxxSAFE_SPLITTERxxx";

		query += patternField_6.getText() + "xxxSAFE_SPLITTERxxx" + mode
				+ "xxxSAFE_SPLITTERxxx";
		query += "cns none" + "xxxSAFE_SPLITTERxxx";
		query += relation_6_9.constraint + "xxxSAFE_SPLITTERxxx";

		query += layer2Tiers.getSelectedItem() + "xxxSAFE_SPLITTERxxx";

		// layer 3
		query += patternField_7.getText() + "xxxSAFE_SPLITTERxxx" + mode
				+ "xxxSAFE_SPLITTERxxx";
		query += relation_7_8.constraint + "xxxSAFE_SPLITTERxxx";
		// In the bottom row no row lies below, so every lower slot holds cns none; cell 9 has
		// neither neighbour and gets two.
		query += "cns none" + "xxxSAFE_SPLITTERxxx";

		query += patternField_8.getText() + "xxxSAFE_SPLITTERxxx" + mode
		+ "xxxSAFE_SPLITTERxxx";
		query += relation_8_9.constraint + "xxxSAFE_SPLITTERxxx";
		query += "cns none" + "xxxSAFE_SPLITTERxxx";

		query += patternField_9.getText() + "xxxSAFE_SPLITTERxxx" + mode
		+ "xxxSAFE_SPLITTERxxx";
		query += "cns none" + "xxxSAFE_SPLITTERxxx";
		query += "cns none" + "xxxSAFE_SPLITTERxxx";

		// No splitter follows the last tier item, so the string ends with it.
		query += layer3Tiers.getSelectedItem();

		return query;
	}

	/**
	 * Dispatches on the event source: Find, Clear, the four time buttons, and otherwise one of the
	 * popup menu items, which all act on popupSource. invalidate() runs after every branch so that
	 * changed label and button texts are laid out again.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == findButton) {
			if (checkQueryValidity()) {
				// Only a query that passes checkQueryValidity is sent: the mediator gets the
				// encoded query and the 3x3 usage matrix, the result panel starts updating, and
				// the screen state joins the history, which is saved straight away under
				// multipleTierHistory.
				mediator.doQuery(encodeQuery(), queryId);
				mediator.setMatrixUsage(getMatrixUse(), queryId);
				resultPanel.startUpdating();
				historyPanel.remember(makeSaveableQuery());
				mediator.putPersistent("multipleTierHistory", historyPanel.getHistory());
			}

		} else if (source == clearButton) {
			// Returns the grid, the tier filters and the four time limits to their start state;
			// both the label texts and the fields are reset.
			resetPatterns();
			resetRelations();

			layer1Tiers.setSelectedIndex(0);
			layer2Tiers.setSelectedIndex(0);
			layer3Tiers.setSelectedIndex(0);

			minDurationButton.setText("Minimal Duration");
			minimalDuration = 0l;
			
			maxDurationButton.setText("Maximal Duration");
			maximalDuration = 0l;
			
			beginAfterButton.setText("Begin After");
			beginAfter = 0l;
			
			endBeforeButton.setText("End Before");
			endBefore = 0l;

			// The history is kept; the next < shows its newest entry again.
			historyPanel.reset();
		
		} else if (source == minDurationButton) {
			// The dialog starts with the current value formatted by SearchUtil.HHMMSSmmmFormat,
			// and SearchUtil.parseTimeString reads the reply. The checks run in order, and the
			// first one that fails shows an error and sets the value back to 0. Cancel gives null
			// and leaves the old value alone.
			String currentValue = SearchUtil.HHMMSSmmmFormat(minimalDuration);
			String value = JOptionPane.showInputDialog(this, 
				"<html> Enter a Minimal Duration for the complete pattern as: <ul> <li> milliseconds" +
				" <li> hours:minutes:seconds.milliseconds </ul> <p>" +
				" Enter a value <= 0 to undefine the Minimal Duration</html>", currentValue);
			
			if (value != null) {
				minimalDuration = SearchUtil.parseTimeString(value);
				// ILLEGAL_TIME_FLAG marks text the parser could not read; it is tested before the
				// sign so the marker is never kept as a limit.
				if (minimalDuration == SearchUtil.ILLEGAL_TIME_FLAG) {
					JOptionPane.showMessageDialog(null, "Could not interpret: " + value, 
						"Illegal number format", JOptionPane.ERROR_MESSAGE);
					minimalDuration = 0l;
					
				} else if (minimalDuration <= 0l) {
					minDurationButton.setText("Minimal Duration");
					minimalDuration = 0l;
					
				} else if (maximalDuration != 0l && minimalDuration > maximalDuration) {
					// Runs only when a maximum is set, since 0 means no maximum.
					JOptionPane.showMessageDialog(null, "The Minimal Duration must be smaller than the Maximal Duration", 
						"Impossible value", JOptionPane.ERROR_MESSAGE);
					minimalDuration = 0l;
					
				} else if (beginAfter > 0l && endBefore > 0l && minimalDuration > (endBefore - beginAfter)) {
					// Example: with beginAfter 1000 and endBefore 3000 the window is 2000 ms, so a
					// minimal duration of 2500 is refused.
					JOptionPane.showMessageDialog(null, "The Minimal Duration must be smaller than (begin after - end before)", 
						"Impossible value", JOptionPane.ERROR_MESSAGE);
					minimalDuration = 0l;
					
				} else if (minimalDuration > 0l) {
					minDurationButton.setText("Minimal Duration: " +
					SearchUtil.HHMMSSmmmFormat(minimalDuration));
				}
				// a rejected value leaves the limit unset, and the button says so
				if (minimalDuration == 0l) minDurationButton.setText("Minimal Duration");
			}
			
		} else if (source == maxDurationButton) {
			// Same flow as the minimal duration: a maximum below the current minimum is refused,
			// and while no minimum is set, which is 0, every positive value passes.
			String currentValue = SearchUtil.HHMMSSmmmFormat(maximalDuration);
			String value = JOptionPane.showInputDialog(this, 
				"<html> Enter a Maximal Duration for the complete pattern as: <ul> <li> milliseconds" +
				" <li> hours:minutes:seconds.milliseconds </ul> <p>" +
				" Enter a value <= 0 to undefine the Maximal Duration</html>", currentValue);
			
			if (value != null) {
				maximalDuration = SearchUtil.parseTimeString(value);
				if (maximalDuration == SearchUtil.ILLEGAL_TIME_FLAG) {
					JOptionPane.showMessageDialog(null, "Could not interpret: " + value, 
						"Illegal number format", JOptionPane.ERROR_MESSAGE);
					maximalDuration = 0l;
					
				} else if (maximalDuration <= 0l) {
					maxDurationButton.setText("Maximal Duration");
					maximalDuration = 0l;
					
				} else if (maximalDuration < minimalDuration) {
					JOptionPane.showMessageDialog(null, "The Maximal Duration must be bigger than the Minimal Duration", 
						"Impossible value", JOptionPane.ERROR_MESSAGE);
					maximalDuration = 0l;
					
				} else if (maximalDuration > 0l) {
					maxDurationButton.setText("Maximal Duration: " +
					SearchUtil.HHMMSSmmmFormat(maximalDuration));
				}
				if (maximalDuration == 0l) maxDurationButton.setText("Maximal Duration");
			}

		} else if (source == beginAfterButton) {
			// Refused when it is past a set endBefore, or when the window from it to endBefore
			// would be shorter than the minimal duration; both tests are skipped while endBefore
			// is 0.
			String currentValue = SearchUtil.HHMMSSmmmFormat(beginAfter);
			String value = JOptionPane.showInputDialog(this, 
				"<html> Enter a time after which the pattern must begin as: <ul> <li> milliseconds" +
				" <li> hours:minutes:seconds.milliseconds </ul> <p>" +
				" Enter a value <= 0 to undefine the Begin After time</html>", currentValue);
			
			if (value != null) {
				beginAfter = SearchUtil.parseTimeString(value);
				if (beginAfter == SearchUtil.ILLEGAL_TIME_FLAG) {
					JOptionPane.showMessageDialog(null, "Could not interpret: " + value, 
						"Illegal number format", JOptionPane.ERROR_MESSAGE);
					beginAfter = 0l;
					
				} else if (beginAfter <= 0l) {
					beginAfterButton.setText("Begin After");
					beginAfter = 0l;
					
				} else if (endBefore != 0l && beginAfter > endBefore) {
					JOptionPane.showMessageDialog(null, "The Begin After time must be smaller than the End Before time", 
						"Impossible value", JOptionPane.ERROR_MESSAGE);
					beginAfter = 0l;
					
				} else if (minimalDuration > 0l && endBefore > 0l && minimalDuration > (endBefore - beginAfter)) {
					JOptionPane.showMessageDialog(null, "The Minimal Duration must be smaller than (begin after - end before)", 
						"Impossible value", JOptionPane.ERROR_MESSAGE);
					beginAfter = 0l;
					
				} else if (beginAfter > 0l) {
					beginAfterButton.setText("Begin After: " +
					SearchUtil.HHMMSSmmmFormat(beginAfter));
				}
				if (beginAfter == 0l) beginAfterButton.setText("Begin After");
			}
			
		} else if (source == endBeforeButton) {
			// Compared with beginAfter even when that is 0, which any positive value passes; the
			// window test against the minimal duration runs only when both the minimal duration
			// and beginAfter are set.
			String currentValue = SearchUtil.HHMMSSmmmFormat(endBefore);
			String value = JOptionPane.showInputDialog(this, 
				"<html> Enter a time before which the pattern must end as: <ul> <li> milliseconds" +
				" <li> hours:minutes:seconds.milliseconds </ul> <p>" +
				" Enter a value <= 0 to undefine the End Before time</html>", currentValue);
			
			if (value != null) {
				endBefore = SearchUtil.parseTimeString(value);
				if (endBefore == SearchUtil.ILLEGAL_TIME_FLAG) {
					JOptionPane.showMessageDialog(null, "Could not interpret: " + value, 
						"Illegal number format", JOptionPane.ERROR_MESSAGE);
					endBefore = 0l;
					
				} else if (endBefore <= 0l) {
					endBeforeButton.setText("End Before");
					endBefore = 0;
					
				} else if (endBefore < beginAfter) {
					JOptionPane.showMessageDialog(null, "The End Before time must be bigger than the Begin After time", 
						"Impossible value", JOptionPane.ERROR_MESSAGE);
					endBefore = 0l;
					
				} else if (minimalDuration > 0l && beginAfter > 0l && minimalDuration > (endBefore - beginAfter)) {
					JOptionPane.showMessageDialog(null, "The Minimal Duration must be smaller than (begin after - end before)", 
						"Impossible value", JOptionPane.ERROR_MESSAGE);
					endBefore = 0l;
					
				} else if (endBefore > 0) {
					endBeforeButton.setText("End Before: " +
					SearchUtil.HHMMSSmmmFormat(endBefore));
				}
				if (endBefore == 0l) endBeforeButton.setText("End Before");
			}
			
		} else { // a constraint button
			// popupSource was set by MouseHandler when the menu opened. For items that need a
			// number, getConstraintValue asks for it, and a negative result (cancel, bad text or a
			// refused value) leaves the label's text and code unchanged. Otherwise the label shows
			// the choice and the code is cns, a short tag, the comparison and :n; for example > 3
			// annotations gives cns an+:3.
			if (source == hAnnEqual) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					// n == 1 only picks the singular wording for the label; the code is the same
					// either way.
					if (n == 1) {
						popupSource.setText(" = " + n + " "
								+ "annotation ");
					} else {
						popupSource.setText(" = " + n + " "
								+ "annot. ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns an=:" + n;
				}

			} else if (source == hAnnMore) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" > " + n + " "
								+ "annotation ");
					} else {
						popupSource.setText(" > " + n + " "
								+ "annot. ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns an+:" + n;
				}

			} else if (source == hAnnLess) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" < " + n + " "
								+ "annotation ");
					} else {
						popupSource.setText(" < " + n + " "
								+ "annot. ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns an-:" + n;
				}

			} else if (source == hMilEqual) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" = " + n + " "
								+ "millisecond ");
					} else {
						popupSource.setText(" = " + n + " "
								+ "milliseconds ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns ms=:" + n;
				}

			} else if (source == hMilMore) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" > " + n + " "
								+ "millisecond ");
					} else {
						popupSource.setText(" > " + n + " "
								+ "milliseconds ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns ms+:" + n;
				}

			} else if (source == hMilLess) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" < " + n + " "
								+ "millisecond ");
					} else {
						popupSource.setText(" < " + n + " "
								+ "milliseconds ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns ms-:" + n;
				}

			} else if (source == hNoConstraint) {
				// No constraint leaves visible text, so the validator counts the relation as set
				// while its code is cns none; Clear also empties the text, so the relation counts
				// as unset.
				popupSource.setText(" " + ((JMenuItem) source).getText() + " ");
				((ConstraintLabel) popupSource).constraint = "cns none";

			} else if (source == hClear) {
				popupSource.setText("");
				((ConstraintLabel) popupSource).constraint = "cns none";

			} else if (source == vFullyAligned) {
				// The fixed vertical relations need no number: the label repeats the item text and
				// the code names the relation.
				popupSource.setText(" " + ((JMenuItem) source).getText() + " ");
				((ConstraintLabel) popupSource).constraint =
						"cns aligned";

			} else if (source == vOverlap) {
				popupSource.setText(" " + ((JMenuItem) source).getText() + " ");
				((ConstraintLabel) popupSource).constraint =
						"cns overlap";

			} else if (source == vLeftOverlap) {
				popupSource.setText(" " + ((JMenuItem) source).getText() + " ");
				((ConstraintLabel) popupSource).constraint =
						"cns l overlap";

			} else if (source == vRightOverlap) {
				popupSource.setText(" " + ((JMenuItem) source).getText() + " ");
				((ConstraintLabel) popupSource).constraint =
						"cns r overlap";

			} else if (source == vSurrounding) {
				popupSource.setText(" " + ((JMenuItem) source).getText() + " ");
				((ConstraintLabel) popupSource).constraint =
						"cns surrounding";

			} else if (source == vWithin) {
				popupSource.setText(" " + ((JMenuItem) source).getText() + " ");
				((ConstraintLabel) popupSource).constraint =
						"cns within";

			} else if (source == vNoOverlap) {
				popupSource.setText(" " + ((JMenuItem) source).getText() + " ");
				((ConstraintLabel) popupSource).constraint =
						"cns no overlap";

			} else if (source == vBeginBeginEqual) {
				// Time-difference codes use two letters for the ends compared, b for begin and e
				// for end, then = for equal, - for less or + for more; for example begin time -
				// end time < 40 msec gives cns be-:40.
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" begin time - begin time = " + n + " "
								+ "msec" + " ");
					} else {
						popupSource.setText(" begin time - begin time = " + n + " "
								+ "msec" + " ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns bb=:" + n;
				}

			} else if (source == vBeginBeginLess) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" begin time - begin time < " + n + " "
								+ "msec" + " ");
					} else {
						popupSource.setText(" begin time - begin time < " + n + " "
								+ "msec" + " ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns bb-:" + n;
				}

			} else if (source == vBeginBeginMore) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" begin time - begin time > " + n + " "
								+ "msec" + " ");
					} else {
						popupSource.setText(" begin time - begin time > " + n + " "
								+ "msec" + " ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns bb+:" + n;
				}

			} else if (source == vBeginEndEqual) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" begin time - end time = " + n + " "
								+ "msec" + " ");
					} else {
						popupSource.setText(" begin time - end time = " + n + " "
								+ "msec" + " ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns be=:" + n;
				}

			} else if (source == vBeginEndLess) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" begin time - end time < " + n + " "
								+ "msec" + " ");
					} else {
						popupSource.setText(" begin time - end time < " + n + " "
								+ "msec" + " ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns be-:" + n;
				}

			} else if (source == vBeginEndMore) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" begin time - end time > " + n + " "
								+ "msec" + " ");
					} else {
						popupSource.setText(" begin time - end time > " + n + " "
								+ "msec" + " ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns be+:" + n;
				}

			} else if (source == vEndBeginEqual) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" end time - begin time = " + n + " "
								+ "msec" + " ");
					} else {
						popupSource.setText(" end time - begin time = " + n + " "
								+ "msec" + " ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns eb=:" + n;
				}

			} else if (source == vEndBeginLess) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" end time - begin time < " + n + " "
								+ "msec" + " ");
					} else {
						popupSource.setText(" end time - begin time < " + n + " "
								+ "msec" + " ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns eb-:" + n;
				}

			} else if (source == vEndBeginMore) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" end time - begin time > " + n + " "
								+ "msec" + " ");
					} else {
						popupSource.setText(" end time - begin time > " + n + " "
								+ "msec" + " ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns eb+:" + n;
				}

			} else if (source == vEndEndEqual) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" end time - end time = " + n + " "
								+ "msec" + " ");
					} else {
						popupSource.setText(" end time - end time = " + n + " "
								+ "msec" + " ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns ee=:" + n;
				}

			} else if (source == vEndEndLess) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" end time - end time < " + n + " "
								+ "msec" + " ");
					} else {
						popupSource.setText(" end time - end time < " + n + " "
								+ "msec" + " ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns ee-:" + n;
				}

			} else if (source == vEndEndMore) {
				int n = getConstraintValue(((JMenuItem) source).getText());
				if (n >= 0) {
					if (n == 1) {
						popupSource.setText(" end time - end time > " + n + " "
								+ "msec" + " ");
					} else {
						popupSource.setText(" end time - end time > " + n + " "
								+ "msec" + " ");
					}
					((ConstraintLabel) popupSource).constraint =
							"cns ee+:" + n;
				}

			} else if (source == vNoConstraint) {
				popupSource.setText(" " + ((JMenuItem) source).getText() + " ");
				((ConstraintLabel) popupSource).constraint = "cns none";

			} else if (source == vClear) {
				popupSource.setText("");
				((ConstraintLabel) popupSource).constraint = "cns none";
			}
			
			// Focus returns to the label just changed once the menu item has been handled.
			popupSource.requestFocus();
		}

		invalidate();
	}

	/**
	 * Runs its checks in a fixed order and stops at the first that fails, which shows one error
	 * dialog; the final regular-expression check runs only in regular expression match mode.
	 * Failing checks can write XXXX into empty cells or relation labels as markers.
	 */
	private boolean checkQueryValidity() {
		boolean valid = true;

		// Markers left by an earlier failed call are cleared first, so that they are not taken for
		// user input in the counts and tests below.
		if (relation_1_2.getText().equals("XXXX")) {
			relation_1_2.setText("");
		}

		if (relation_2_3.getText().equals("XXXX")) {
			relation_2_3.setText("");
		}

		if (relation_1_4.getText().equals("XXXX")) {
			relation_1_4.setText("");
		}

		if (relation_2_5.getText().equals("XXXX")) {
			relation_2_5.setText("");
		}

		if (relation_3_6.getText().equals("XXXX")) {
			relation_3_6.setText("");
		}

		if (relation_4_5.getText().equals("XXXX")) {
			relation_4_5.setText("");
		}

		if (relation_5_6.getText().equals("XXXX")) {
			relation_5_6.setText("");
		}

		if (relation_4_7.getText().equals("XXXX")) {
			relation_4_7.setText("");
		}

		if (relation_5_8.getText().equals("XXXX")) {
			relation_5_8.setText("");
		}

		if (relation_6_9.getText().equals("XXXX")) {
			relation_6_9.setText("");
		}

		if (relation_7_8.getText().equals("XXXX")) {
			relation_7_8.setText("");
		}

		if (relation_8_9.getText().equals("XXXX")) {
			relation_8_9.setText("");
		}
		
		if (patternField_1.getText().equals("XXXX")) {
			patternField_1.setText("");
		}

		if (patternField_2.getText().equals("XXXX")) {
			patternField_2.setText("");
		}

		if (patternField_3.getText().equals("XXXX")) {
			patternField_3.setText("");
		}

		if (patternField_4.getText().equals("XXXX")) {
			patternField_4.setText("");
		}

		if (patternField_5.getText().equals("XXXX")) {
			patternField_5.setText("");
		}

		if (patternField_6.getText().equals("XXXX")) {
			patternField_6.setText("");
		}

		if (patternField_7.getText().equals("XXXX")) {
			patternField_7.setText("");
		}

		if (patternField_8.getText().equals("XXXX")) {
			patternField_8.setText("");
		}

		if (patternField_9.getText().equals("XXXX")) {
			patternField_9.setText("");
		}
		
		// check if there are more than 1 non empty patterns
		int nPatterns = 0;
		
		// A cell counts as filled when its text is not blank after trimming; the same test is used
		// throughout the method.
		if (patternField_1.getText().trim().length() > 0 ) {nPatterns ++;}
		if (patternField_2.getText().trim().length() > 0 ) {nPatterns ++;}
		if (patternField_3.getText().trim().length() > 0 ) {nPatterns ++;}
		if (patternField_4.getText().trim().length() > 0 ) {nPatterns ++;}
		if (patternField_5.getText().trim().length() > 0 ) {nPatterns ++;}
		if (patternField_6.getText().trim().length() > 0 ) {nPatterns ++;}
		if (patternField_7.getText().trim().length() > 0 ) {nPatterns ++;}
		if (patternField_8.getText().trim().length() > 0 ) {nPatterns ++;}
		if (patternField_9.getText().trim().length() > 0 ) {nPatterns ++;}
		
		// if there are we have to be sure that all the patterns are linked with 
		// the relations
		if (nPatterns > 1) {
			
			// With two or more filled cells, each filled cell needs at least one filled neighbour
			// above, below, left or right. Example: cell 1 with only cell 9 also filled fails,
			// since neither 2 nor 4 is filled.
			if (patternField_1.getText().trim().length() > 0 && patternField_2.getText().trim().length() == 0
					&& patternField_4.getText().trim().length() == 0) {
				valid = false;
			}
				
			if (patternField_2.getText().trim().length() > 0 && patternField_1.getText().trim().length() == 0
					&& patternField_3.getText().trim().length() == 0 && patternField_5.getText().trim().length() == 0) {
				valid = false;
			}
			
			if (patternField_3.getText().trim().length() > 0 && patternField_2.getText().trim().length() == 0
					&& patternField_6.getText().trim().length() == 0) {
				valid = false;
			}
			
			if (patternField_4.getText().trim().length() > 0 && patternField_1.getText().trim().length() == 0
					&& patternField_5.getText().trim().length() == 0 && patternField_7.getText().trim().length() == 0) {
				valid = false;
			}
				
			if (patternField_5.getText().trim().length() > 0 && patternField_2.getText().trim().length() == 0
					&& patternField_4.getText().trim().length() == 0 && patternField_6.getText().trim().length() == 0
					&& patternField_8.getText().trim().length() == 0) {
				valid = false;
			}
			
			if (patternField_6.getText().trim().length() > 0 && patternField_5.getText().trim().length() == 0
					&& patternField_3.getText().trim().length() == 0 && patternField_9.getText().trim().length() == 0) {
				valid = false;
			}
				
			if (patternField_7.getText().trim().length() > 0 && patternField_4.getText().trim().length() == 0
					&& patternField_8.getText().trim().length() == 0) {
				valid = false;
			}
			
			if (patternField_8.getText().trim().length() > 0 && patternField_7.getText().trim().length() == 0
					&& patternField_5.getText().trim().length() == 0 && patternField_9.getText().trim().length() == 0) {
				valid = false;
			}
			
			if (patternField_9.getText().trim().length() > 0 && patternField_8.getText().trim().length() == 0
					&& patternField_6.getText().trim().length() == 0) {
				valid = false;
			}
			
		}

		if (!valid) {
			JOptionPane.showMessageDialog(null, 
					"Please make sure that all non empty patterns are connected with constraints",
					"Illegal query", JOptionPane.ERROR_MESSAGE);
			return valid;
		}

		
		// an empty NOT() is not allowed when more than one pattern is given
		if (nPatterns > 1) {
			
			// A cell that is exactly NOT() after trimming is refused only when more than one cell
			// is filled; a lone NOT() passes. Focus is requested on each offending cell in turn.
			if (patternField_1.getText().trim().equals("NOT()")) {
				patternField_1.requestFocus();
				valid = false;
			}
			
			if (patternField_2.getText().trim().equals("NOT()")) {
				patternField_2.requestFocus();
				valid = false;
			}
				
			if (patternField_3.getText().trim().equals("NOT()")) {
				patternField_3.requestFocus();
				valid = false;
			}
				
			if (patternField_4.getText().trim().equals("NOT()")) {
				patternField_4.requestFocus();
				valid = false;
			}
				
			if (patternField_5.getText().trim().equals("NOT()")) {
				patternField_5.requestFocus();
				valid = false;
			}
				
			if (patternField_6.getText().trim().equals("NOT()")) {
				patternField_6.requestFocus();
				valid = false;
			}
				
			if (patternField_7.getText().trim().equals("NOT()")) {
				patternField_7.requestFocus();
				valid = false;
			}
				
			if (patternField_8.getText().trim().equals("NOT()")) {
				patternField_8.requestFocus();
				valid = false;
			}
				
			if (patternField_9.getText().trim().equals("NOT()")) {
				patternField_9.requestFocus();
				valid = false;
			}
			
		}
		
		if (!valid) {
			JOptionPane.showMessageDialog(null, 
					"A NOT() must have a value between ( and ) ",
					"Illegal NOT() pattern", JOptionPane.ERROR_MESSAGE);
			return valid;
		}
		
		
		// check if patterns are given that are linked with relations
		
		if (relation_1_2.getText().trim().length() > 0) {
			// A relation label with any text, No constraint included, needs both cells it joins;
			// each empty one is marked XXXX. Example: text on relation_2_5 with cell 5 empty marks
			// cell 5 only.
			if (patternField_1.getText().trim().length() == 0) {
				patternField_1.setText("XXXX");
				valid = false;
			}
			
			if (patternField_2.getText().trim().length() == 0) {
				patternField_2.setText("XXXX");
				valid = false;
			}
		}

		if (relation_2_3.getText().trim().length() > 0) {
			if (patternField_2.getText().trim().length() == 0) {
				patternField_2.setText("XXXX");
				valid = false;
			}
			
			if (patternField_3.getText().trim().length() == 0) {
				patternField_3.setText("XXXX");
				valid = false;
			}
		}

		
		if (relation_1_4.getText().trim().length() > 0) {
			if (patternField_1.getText().trim().length() == 0) {
				patternField_1.setText("XXXX");
				valid = false;
			}
			
			if (patternField_4.getText().trim().length() == 0) {
				patternField_4.setText("XXXX");
				valid = false;
			}
		}

		if (relation_2_5.getText().trim().length() > 0) {
			if (patternField_2.getText().trim().length() == 0) {
				patternField_2.setText("XXXX");
				valid = false;
			}
			
			if (patternField_5.getText().trim().length() == 0) {
				patternField_5.setText("XXXX");
				valid = false;
			}
		}

		
		if (relation_3_6.getText().trim().length() > 0) {
			if (patternField_3.getText().trim().length() == 0) {
				patternField_3.setText("XXXX");
				valid = false;
			}
			
			if (patternField_6.getText().trim().length() == 0) {
				patternField_6.setText("XXXX");
				valid = false;
			}
		}

		
		if (relation_4_5.getText().trim().length() > 0) {
			if (patternField_4.getText().trim().length() == 0) {
				patternField_4.setText("XXXX");
				valid = false;
			}
			
			if (patternField_5.getText().trim().length() == 0) {
				patternField_5.setText("XXXX");
				valid = false;
			}
		}

		if (relation_5_6.getText().trim().length() > 0) {
			if (patternField_5.getText().trim().length() == 0) {
				patternField_5.setText("XXXX");
				valid = false;
			}
			
			if (patternField_6.getText().trim().length() == 0) {
				patternField_6.setText("XXXX");
				valid = false;
			}
		}

		
		if (relation_4_7.getText().trim().length() > 0) {
			if (patternField_4.getText().trim().length() == 0) {
				patternField_4.setText("XXXX");
				valid = false;
			}
			
			if (patternField_7.getText().trim().length() == 0) {
				patternField_7.setText("XXXX");
				valid = false;
			}
		}

		if (relation_5_8.getText().trim().length() > 0) {
			if (patternField_5.getText().trim().length() == 0) {
				patternField_5.setText("XXXX");
				valid = false;
			}
			
			if (patternField_8.getText().trim().length() == 0) {
				patternField_8.setText("XXXX");
				valid = false;
			}
		}

		if (relation_6_9.getText().trim().length() > 0) {
			if (patternField_6.getText().trim().length() == 0) {
				patternField_6.setText("XXXX");
				valid = false;
			}
			
			if (patternField_9.getText().trim().length() == 0) {
				patternField_9.setText("XXXX");
				valid = false;
			}
		}

		
		if (relation_7_8.getText().trim().length() > 0) {
			if (patternField_7.getText().trim().length() == 0) {
				patternField_7.setText("XXXX");
				valid = false;
			}
			
			if (patternField_8.getText().trim().length() == 0) {
				patternField_8.setText("XXXX");
				valid = false;
			}
		}

		if (relation_8_9.getText().trim().length() > 0) {
			if (patternField_8.getText().trim().length() == 0) {
				patternField_8.setText("XXXX");
				valid = false;
			}
			
			if (patternField_9.getText().trim().length() == 0) {
				patternField_9.setText("XXXX");
				valid = false;
			}
		}
		
		if (!valid) {
			JOptionPane.showMessageDialog(null, 
					"Please define the patterns marked with XXXX",
					"Illegal query", JOptionPane.ERROR_MESSAGE);
			return valid;
		}
		
		
		
		// check if there are patterns without relations given
		if (patternField_1.getText().trim().length() > 0) {
			// The reverse rule: each pair of filled neighbouring cells needs text on the label
			// between them, else that label is marked XXXX. The 7 and 8 pair is tested inside the
			// cell 8 block.
			if (patternField_2.getText().trim().length() > 0 && relation_1_2.getText().trim().length() == 0) {
				relation_1_2.setText("XXXX");
				valid = false;
			}
			
			if (patternField_4.getText().trim().length() > 0 && relation_1_4.getText().trim().length() == 0) {
				relation_1_4.setText("XXXX");
				valid = false;
			}
		}
		
		if (patternField_2.getText().trim().length() > 0) {
			if (patternField_3.getText().trim().length() > 0 && relation_2_3.getText().trim().length() == 0) {
				relation_2_3.setText("XXXX");
				valid = false;
			}
			
			if (patternField_5.getText().trim().length() > 0 && relation_2_5.getText().trim().length() == 0) {
				relation_2_5.setText("XXXX");
				valid = false;
			}
		}
		
		if (patternField_3.getText().trim().length() > 0 && 
				patternField_6.getText().trim().length() > 0 && relation_3_6.getText().trim().length() == 0) {
			relation_3_6.setText("XXXX");
			valid = false;
		}
			
		if (patternField_4.getText().trim().length() > 0) {
			if (patternField_7.getText().trim().length() > 0 && relation_4_7.getText().trim().length() == 0) {
				relation_4_7.setText("XXXX");
				valid = false;
			}
			
			if (patternField_5.getText().trim().length() > 0 && relation_4_5.getText().trim().length() == 0) {
				relation_4_5.setText("XXXX");
				valid = false;
			}
		}
		
		if (patternField_5.getText().trim().length() > 0) {
			if (patternField_6.getText().trim().length() > 0 && relation_5_6.getText().trim().length() == 0) {
				relation_5_6.setText("XXXX");
				valid = false;
			}
			
			if (patternField_8.getText().trim().length() > 0 && relation_5_8.getText().trim().length() == 0) {
				relation_5_8.setText("XXXX");
				valid = false;
			}
		}
		
		if (patternField_6.getText().trim().length() > 0 && 
				patternField_9.getText().trim().length() > 0 && relation_6_9.getText().trim().length() == 0) {
			relation_6_9.setText("XXXX");
			valid = false;
		}
		
		if (patternField_8.getText().trim().length() > 0) {
			if (patternField_7.getText().trim().length() > 0 && relation_7_8.getText().trim().length() == 0) {
				relation_7_8.setText("XXXX");
				valid = false;
			}
			
			if (patternField_9.getText().trim().length() > 0 && relation_8_9.getText().trim().length() == 0) {
				relation_8_9.setText("XXXX");
				valid = false;
			}
		}
		
		if (!valid) {
			JOptionPane.showMessageDialog(null, 
					"Please define the constraints marked with XXXX",
					"Not all constraints are defined", JOptionPane.ERROR_MESSAGE);
			return valid;
		}

		// The match mode must equal " regular expression" exactly, leading space included, for
		// this check to run; the first cell whose text does not compile gets focus and ends the
		// check.
		String matchMode = (String) matchModeChooser.getSelectedItem();
		if (matchMode.equals(" regular expression")) {
			if (!checkRegexp(patternField_1)) {
				patternField_1.requestFocus();
				return false;
			}
			
			if (!checkRegexp(patternField_2)) {
				patternField_2.requestFocus();
				return false;
			}
			
			if (!checkRegexp(patternField_3)) {
				patternField_3.requestFocus();
				return false;
			}
			
			if (!checkRegexp(patternField_4)) {
				patternField_4.requestFocus();
				return false;
			}
			
			if (!checkRegexp(patternField_5)) {
				patternField_5.requestFocus();
				return false;
			}
			
			if (!checkRegexp(patternField_6)) {
				patternField_6.requestFocus();
				return false;
			}
			
			if (!checkRegexp(patternField_7)) {
				patternField_7.requestFocus();
				return false;
			}
			
			if (!checkRegexp(patternField_8)) {
				patternField_8.requestFocus();
				return false;
			}
			
			if (!checkRegexp(patternField_9)) {
				patternField_9.requestFocus();
				return false;
			}
		}
		
		return true;
	}


	/**
	 * cells[r][c] is true when cell r*3+c+1 is filled, so cell 6 is cells[1][2]; it is sent to the
	 * mediator next to the encoded query.
	 */
	private boolean[][] getMatrixUse () {
		boolean [][] cells = new boolean[3][3];
		
		cells[0][0] = patternField_1.getText().trim().length() > 0;
		cells[0][1] = patternField_2.getText().trim().length() > 0;
		cells[0][2] =  patternField_3.getText().trim().length() > 0;
		cells[1][0] =   patternField_4.getText().trim().length() > 0;
		cells[1][1] =   patternField_5.getText().trim().length() > 0;
		cells[1][2] =   patternField_6.getText().trim().length() > 0;
		cells[2][0] =   patternField_7.getText().trim().length() > 0;
		cells[2][1] =   patternField_8.getText().trim().length() > 0;
		cells[2][2] =   patternField_9.getText().trim().length() > 0;
		
		return cells;
	}


	/**
	 * Check the regular expression given in patternField.
	 *
	 * @param patternField the <code>JTextField<code> to check.
	 * @return true if the regexp is valid, false otherwise.
	 */
	private boolean checkRegexp(JTextField patternField) {
		// The one-element array lets the loop handle the single field text.
		String queryParts[] = new String[1]; 
		queryParts[0] = patternField.getText();

		for (int i = 0; i < queryParts.length; i++) {
			try {
				// PatternSyntaxException extends IllegalArgumentException, so this catch handles
				// every syntax error and shows the offending text.
				Pattern.compile(queryParts[i]);
			} catch (IllegalArgumentException e) {
				JOptionPane.showMessageDialog(null,
						"Not a valid regular expression:\n\n" +
						"     " + queryParts[i],
						"Error",
						JOptionPane.ERROR_MESSAGE);
				patternField.requestFocus();
				return false;
			}
		}
		return true;
	}
	

	/**
	 * Check the n-gram pattern given in patternField.
	 * Return false and raise an alert message if the pattern contains only wildcards. 
	 *
	 * @param patternField the <code>JTextField<code> to check.
	 * @return true if the n-gram pattern is conform to the standards, false otherwise.
	 */
	private boolean checkNGram(JTextField patternField) {
		// Blank text skips the test and returns true.
		String queryString = patternField.getText();
		
		if (queryString.trim().length() > 0) {
			// Splits on runs of spaces; the pattern counts as only wildcards when every piece is
			// exactly #, so "# #" is refused while "# a" passes. Each piece is also printed to
			// standard output.
			String[] parts = queryString.split(" +");
			boolean onlyWildcards = true;
			for (int i = 0; i < parts.length; i++) {
				System.out.println("prt " + parts[i]);
				if (!parts[i].equals("#")) {
					onlyWildcards = false;
				}
			}
			
			if (onlyWildcards) {
				JOptionPane.showMessageDialog(null,
						"An n-gram pattern must contain at least one character other than #",
						"Only wildcards in pattern",
						JOptionPane.ERROR_MESSAGE);
				
				return false;
			}
		}

		return true;
	}


	/**
	 * Reset all pattern fields.
	 */
	private void resetPatterns() {
		// The null test lets this run while the constructor has not yet assigned the fields; only
		// patternField_1 is tested.
		if (patternField_1 != null) {
			patternField_1.setText("");
			patternField_2.setText("");
			patternField_3.setText("");
			patternField_4.setText("");
			patternField_5.setText("");
			patternField_6.setText("");
			patternField_7.setText("");
			patternField_8.setText("");
			patternField_9.setText("");
		}
	}


	/**
	 * Reset all relations.
	 */
	private void resetRelations() {
		// Both text and code are cleared because the validator reads the text and the encoder
		// reads the code.
		if (relation_1_2 != null) {
			relation_1_2.setText("");
			relation_1_2.constraint = "cns none";
			relation_2_3.setText("");
			relation_2_3.constraint = "cns none";
			relation_1_4.setText("");
			relation_1_4.constraint = "cns none";
			relation_2_5.setText("");
			relation_2_5.constraint = "cns none";
			relation_3_6.setText("");
			relation_3_6.constraint = "cns none";
			relation_4_5.setText("");
			relation_4_5.constraint = "cns none";
			relation_5_6.setText("");
			relation_5_6.constraint = "cns none";
			relation_4_7.setText("");
			relation_4_7.constraint = "cns none";
			relation_5_8.setText("");
			relation_5_8.constraint = "cns none";
			relation_6_9.setText("");
			relation_6_9.constraint = "cns none";
			relation_7_8.setText("");
			relation_7_8.constraint = "cns none";
			relation_8_9.setText("");
			relation_8_9.constraint = "cns none";
		}
	}


	/**
	 * Return the integer value needed for a constraint.
	 *
	 * @param constraint the constraint
	 * @return the value for the constraint
	 */
	private int getConstraintValue(String constraint) {
		String selectedValue = "";
		String question = "";
		// The prompt and the dialog title come from the menu item text: items mentioning milli or
		// msec ask for milliseconds, all others for an annotation count.
		if (constraint.indexOf("milli") >= 0 || constraint.indexOf("msec") >= 0) {
			question = "Please enter the time in milliseconds";
		} else {
			question = "Please enter the number of annotations";
		}

		selectedValue = (String)JOptionPane.showInputDialog(null, 
				question, constraint, 
				JOptionPane.INFORMATION_MESSAGE,
				null, null, "");

		// Returns -1 on cancel, on text that is not an integer, and on 0 for a < item such as < 0
		// annotations; a negative entry is reported and returned as typed, which callers reject
		// through their n >= 0 test.
		int i = -1;
		if (selectedValue != null) {
			try {
				i = Integer.parseInt(selectedValue);
				if (i < 0) {
					JOptionPane.showMessageDialog(this,
							"A negative value is not allowed",
							constraint, JOptionPane.ERROR_MESSAGE);

				} else if (i == 0 && constraint.indexOf("<") >= 0) {
					JOptionPane.showMessageDialog(this,
							"The value 0 is not allowed for this constraint",
							constraint, JOptionPane.ERROR_MESSAGE);

					i = -1;
				}

			} catch (IllegalArgumentException e) {
				// parseInt throws NumberFormatException, a subclass of IllegalArgumentException,
				// for text that is not an integer.
				JOptionPane.showMessageDialog(null,
						selectedValue + " " + "is not a valid integer number",
					"Error",
					JOptionPane.ERROR_MESSAGE);
			}
		}

		return i;
	}

	// ** custom classes *//
	private class MouseHandler extends MouseInputAdapter {
		/**
		 * Opens a popup on a right-button press or a platform popup trigger, remembering the label
		 * in popupSource for actionPerformed. The six labels between rows get verticalRelations,
		 * and every other label gets the horizontal menu.
		 */
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger() ||
					SwingUtilities.isRightMouseButton(e)) {
				Object source = e.getSource();
				if (source instanceof JLabel) {
					popupSource = (JLabel) source;

					if (source == relation_1_4 ||
							source == relation_4_7 ||
							source == relation_2_5 ||
							source == relation_5_8 ||
							source == relation_3_6 ||
							source == relation_6_9) {
						verticalRelations.show(e.getComponent(),
								e.getX(),
								e.getY());
					} else {
						horizontalRelations.show(e.getComponent(),
								e.getX(),
								e.getY());
					}
				}
			}
		}


		public void mouseClicked(MouseEvent event) {
			if (event.getClickCount() == 2) {
			}
		}
	}

	/**
	 * A label that carries its encoded constraint code beside its visible text; setOpaque(true) is
	 * needed for the background colour to be painted, since a JLabel is transparent by default.
	 */
	private class ConstraintLabel extends JLabel {
		/**
		 * Starts as cns none, the code the encoder and resetRelations use for no relation.
		 */
		public String constraint = "cns none";
		public ConstraintLabel() {
			setOpaque(true);
			setBackground(Constants.CONSTRAINT_LABEL_COLOR);
		}
	}

	
	/**
	 * Tab order that cycles through a fixed list of components and wraps at both ends.
	 */
	private static class MyOwnFocusTraversalPolicy extends FocusTraversalPolicy {

		Vector order;

		public MyOwnFocusTraversalPolicy(Vector order) {
			this.order = new Vector(order.size());
			this.order.addAll(order);
		}
		
		/** 
		* Returns the Component that should receive the focus after aComponent. If aContainer is a focus traversal cycle 
		* root, then the focus owner is tracked relative to the root. Otherwise, the focus owner is tracked relative to the current focus cycle root. 
		*/ 
		public Component getComponentAfter(Container focusCycleRoot, Component aComponent) { 
			// A component not in the list has index -1, so the next one is (-1 + 1) % 9 = 0, the
			// first cell; after cell 9, (8 + 1) % 9 = 0 wraps to cell 1.
			int idx = (order.indexOf(aComponent) + 1) % order.size();
		  
			return (Component) this.order.get(idx);
		}

		/**
		 * Returns the Component that should receive the focus before aComponent.
		 */
		 public java.awt.Component getComponentBefore(java.awt.Container focusCycleRoot, java.awt.Component aComponent) 
		{ 
			// Before cell 1, or before a component not in the list, where index -1 gives -2, the
			// last entry, cell 9, is returned.
			int idx = order.indexOf(aComponent) - 1;
			if (idx < 0) {
				idx = order.size() - 1;
			}
			
			return (Component) this.order.get(idx);
		}

		/**
		 * Returns the default Component to focus. 
		 */ 
		public Component getDefaultComponent(Container focusCycleRoot) 
		{
			// The default and the first component are both the first list entry, cell 1; the last
			// is cell 9.
			return (Component) this.order.get(0);
		}

		/**
		 * Returns the last Component in the traversal cycle.
		 */ 
		public Component getLastComponent(Container focusCycleRoot) 
		{
			return (Component) this.order.lastElement(); }

		/**
		 * Returns the first Component in the traversal cycle.
		 */
		public Component getFirstComponent(Container focusCycleRoot) 
		{
			return (Component) this.order.get(0);
		}
	}
}
