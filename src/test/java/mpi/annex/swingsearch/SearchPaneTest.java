/*
 * Drives a SearchPane through its three tabs the way a user would, with one shared TestMediator
 * recording what each tab sends. Every test builds its panes through pane(), which waits until the
 * tier combos are filled and each tab has checked its domain. The widgets are then worked on the
 * event thread through click, type, choose and relate, which reach the pane's private fields by
 * name. A test must arm TestMediator.answer before the click that opens a modal dialog, because
 * that click blocks until the dialog closes. Frames opened by a test are disposed after it.
 */
package mpi.annex.swingsearch;

import static mpi.annex.swingsearch.TestMediator.answer;
import static mpi.annex.swingsearch.TestMediator.button;
import static mpi.annex.swingsearch.TestMediator.edt;
import static mpi.annex.swingsearch.TestMediator.find;
import static mpi.annex.swingsearch.TestMediator.get;
import static mpi.annex.swingsearch.TestMediator.messages;
import static mpi.annex.swingsearch.TestMediator.waitFor;
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

public class SearchPaneTest {
	/**
	 * Separates the fields of an encoded query and of a stored history entry; the expected strings
	 * below are built with it.
	 */
	static final String S = "xxxSAFE_SPLITTERxxx";
	/**
	 * Separates the target, case and match parts of a search mode inside one query field.
	 */
	static final String M = "xxxMODE_SPLITTERxxx";
	/**
	 * One mediator serves every pane a test builds, so its call log and stored history carry over
	 * from one pane to the next.
	 */
	TestMediator mediator = new TestMediator();
	ArrayList frames = new ArrayList();

	/** builds a pane in a window, as a client does, and waits until its tabs know their domain */
	SearchPane pane() throws Exception {
		final SearchPane[] pane = new SearchPane[1];
		edt(() -> {
			pane[0] = new SearchPane(mediator);
			JFrame frame = new JFrame();
			frame.add(pane[0]);
			frame.pack();
			frame.setVisible(true);
			frames.add(frame);
		});
		// The combos are read here, off the event thread, and their items are only polled below,
		// because the tier lists may still be empty when the constructor returns.
		JComboBox layer3 = (JComboBox) get(pane[0].getComponentAt(2), "layer3Tiers");
		JComboBox tiers = (JComboBox) get(pane[0].getComponentAt(1), "tierConstraintsChooser");
		// Five items are All Tiers plus one tier type, one participant and two tier names from the
		// mediator. There is one domain check per tab, so three per pane, and the shared log
		// counts them for every pane built so far: a second pane in the same test waits for six.
		waitFor(() -> layer3.getItemCount() == 5 && tiers.getItemCount() == 5
				&& mediator.calls.stream().filter(c -> c.toString().startsWith("checkForDomainErrors")).count() == 3 * frames.size());
		return pane[0];
	}

	/** selects a tab of the pane and returns it */
	static Object tab(SearchPane pane, int index) throws Exception {
		edt(() -> pane.setSelectedIndex(index));
		return pane.getComponentAt(index);
	}

	@After
	public void dispose() throws Exception {
		edt(() -> frames.forEach(f -> ((JFrame) f).dispose()));
	}

	static void click(Object panel, String button) throws Exception {
		// invokeAndWait returns only when the action is done, including any modal dialog the
		// action opens.
		edt(() -> ((javax.swing.AbstractButton) get(panel, button)).doClick());
	}

	static void type(Object panel, String field, String text) throws Exception {
		// The field is fetched on the test thread; only setting its text runs on the event thread.
		JTextField f = (JTextField) get(panel, field);
		edt(() -> f.setText(text));
	}

	static void choose(Object panel, String combo, String item) throws Exception {
		JComboBox c = (JComboBox) get(panel, combo);
		edt(() -> c.setSelectedItem(item));
	}

	/** right-clicks a relation label and chooses an item of the pop-up menu */
	static void relate(Object panel, String label, String item) throws Exception {
		JLabel l = (JLabel) get(panel, label);
		// Only a right-button press is dispatched here; the loop below then acts on whichever of
		// the two relation menus became visible.
		edt(() -> l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, false,
				MouseEvent.BUTTON3)));
		// The helper does not know which menu belongs to the label, so it checks both and leaves a
		// hidden one alone.
		for (String name : new String[] {"horizontalRelations", "verticalRelations"}) {
			JPopupMenu menu = (JPopupMenu) get(panel, name);
			if (menu.isVisible()) {
				// The menu is hidden after the click so that it is no longer showing when the next
				// relate looks for a visible menu.
				edt(() -> { button(menu, item).doClick(); menu.setVisible(false); });
			}
		}
	}

	static String last(ArrayList list) {
		// Returns null on an empty list, so an assertEquals against it fails with a message
		// instead of an index exception.
		return list.isEmpty() ? null : (String) list.get(list.size() - 1);
	}

	@Test
	public void substringTabSendsItsQueryAndRejectsAnEmptyOne() throws Exception {
		Object tab = tab(pane(), 0);
		// An empty query is not sent; the field shows an error text instead.
		click(tab, "findButton");
		assertEquals("Error, empty query string", ((JTextField) get(tab, "queryField")).getText());
		// A second click, with the error text now in the field, still sends nothing, so that text
		// is never taken as a query.
		click(tab, "findButton");
		assertTrue(mediator.queries.isEmpty());
		// The leading space survives into the encoded query, because this tab does not trim; the
		// single layer tab does.
		type(tab, "queryField", " dog");
		click(tab, "findButton");
		assertEquals(String.join(S, "0, 0, 0, 0, 1, 1, 1", " dog", " Annotation" + M + " case insensitive" + M + " substring match",
				"", "", " All Tiers "), last(mediator.queries));
		// A query equal to the field separator must not reach the encoded string as raw text,
		// where it would split the fields; the check looks for the replacement token between two
		// separators.
		type(tab, "queryField", S);
		click(tab, "findButton");
		assertTrue(last(mediator.queries).contains(S + "[UNPRINTABLE]" + S));
	}

	@Test
	public void singleLayerTabQueriesChecksAndHistory() throws Exception {
		Object tab = tab(pane(), 1);
		choose(tab, "targetModeChooser", " N-gram within annotation");
		choose(tab, "caseModeChooser", " case insensitive");
		choose(tab, "matchModeChooser", " regular expression");
		choose(tab, "tierConstraintsChooser", " Tier Name: corpus A gloss");
		// The sent query is trimmed to "d.g #", but the history entry keeps the spaces.
		type(tab, "queryField", "  d.g # ");
		click(tab, "findButton");
		// The two relation fields are "cns none" here, where the substring tab sent empty strings.
		assertEquals(String.join(S, "0, 0, 0, 0, 1, 1, 1", "d.g #", " N-gram within annotation" + M + " case insensitive" + M
				+ " regular expression", "cns none", "cns none", " Tier Name: corpus A gloss"), last(mediator.queries));
		String first = String.join(S, " N-gram within annotation", " case insensitive", " regular expression", "  d.g # ",
				" Tier Name: corpus A gloss");
		assertEquals(first, mediator.getPersistent("singleTierHistory"));

		// refused queries: only wildcards, a bad regular expression, nothing at all
		answer(null, null);
		type(tab, "queryField", "# #");
		click(tab, "findButton");
		type(tab, "queryField", "a( b");
		click(tab, "findButton");
		assertEquals(Arrays.asList("An n-gram pattern must contain at least one character other than #",
				"Not a valid regular expression:\n\n     a("), messages.subList(messages.size() - 2, messages.size()));
		type(tab, "queryField", "");
		click(tab, "findButton");
		assertEquals("Error, empty query string", ((JTextField) get(tab, "queryField")).getText());
		// Still only the first query: none of the three refused ones was sent.
		assertEquals(1, mediator.queries.size());

		choose(tab, "targetModeChooser", " Annotation");
		choose(tab, "matchModeChooser", " exact match");
		choose(tab, "tierConstraintsChooser", " All Tiers ");
		type(tab, "queryField", "cat");
		click(tab, "findButton");
		String second = String.join(S, " Annotation", " case insensitive", " exact match", "cat", " All Tiers ");
		// Entries are stored newest first, joined by the pane's own entry separator.
		assertEquals(second + "qzbxv" + first, mediator.getPersistent("singleTierHistory"));

		// stepping: < goes to older entries and stops at the oldest, > comes back
		Object history = get(tab, "historyPanel");
		click(history, "historyPrevious");
		assertEquals("  d.g # ", ((JTextField) get(tab, "queryField")).getText());
		assertEquals(" N-gram within annotation", ((JComboBox) get(tab, "targetModeChooser")).getSelectedItem());
		assertEquals(" Tier Name: corpus A gloss", ((JComboBox) get(tab, "tierConstraintsChooser")).getSelectedItem());
		// A second < at the oldest entry leaves it in place.
		click(history, "historyPrevious");
		assertEquals("  d.g # ", ((JTextField) get(tab, "queryField")).getText());
		click(history, "historyNext");
		assertEquals("cat", ((JTextField) get(tab, "queryField")).getText());
		assertEquals(" exact match", ((JComboBox) get(tab, "matchModeChooser")).getSelectedItem());

		// a new pane restores the stored history; the first < shows the newest entry
		Object restored = tab(pane(), 1);
		// A > before any < has nothing to show, so the field stays empty.
		click(get(restored, "historyPanel"), "historyNext");
		assertEquals("", ((JTextField) get(restored, "queryField")).getText());
		click(get(restored, "historyPanel"), "historyPrevious");
		assertEquals("cat", ((JTextField) get(restored, "queryField")).getText());
	}

	@Test
	public void multipleLayerTabQueriesChecksClearAndHistory() throws Exception {
		Object tab = tab(pane(), 2);
		// The patterns sit in a 3 by 3 grid numbered row by row, so 1 neighbours 2 to its right
		// and 4 below it. Filling 1, 2 and 4 leaves those two relations undefined.
		type(tab, "patternField_1", "a");
		type(tab, "patternField_2", "b");
		type(tab, "patternField_4", "c");
		// The cast passes a single null answer; an uncast null would be taken as a null array, and
		// Arrays.asList would throw.
		answer((String) null);
		click(tab, "findButton");
		assertEquals("Please define the constraints marked with XXXX", last(messages));
		assertEquals("XXXX", ((JLabel) get(tab, "relation_1_2")).getText());
		assertEquals("XXXX", ((JLabel) get(tab, "relation_1_4")).getText());
		assertTrue(mediator.queries.isEmpty());

		// The > N annotations item asks for N in a dialog, and 3 is typed.
		answer("3");
		relate(tab, "relation_1_2", "> N annotations");
		// 0 is typed, and then the error dialog is confirmed; the label keeps its earlier value.
		answer("0", null);
		relate(tab, "relation_1_2", "< N annotations");
		assertEquals("The value 0 is not allowed for this constraint", last(messages));
		assertEquals(" > 3 annot. ", ((JLabel) get(tab, "relation_1_2")).getText());
		relate(tab, "relation_1_4", "Overlap");
		assertEquals(" Overlap ", ((JLabel) get(tab, "relation_1_4")).getText());

		// time limits; rejected values leave the limit unset
		answer("00:00:01.5");
		click(tab, "minDurationButton");
		// A plain number counts as milliseconds, so 2000 shows as 00:00:02.000.
		answer("2000");
		click(tab, "maxDurationButton");
		assertEquals("Maximal Duration: 00:00:02.000", ((javax.swing.JButton) get(tab, "maxDurationButton")).getText());
		// 1000 is below the minimum of 1500 and is refused; the checks below show that the earlier
		// maximum of 2000 is cleared, not kept.
		answer("1000", null);
		click(tab, "maxDurationButton");
		assertEquals("The Maximal Duration must be bigger than the Minimal Duration", last(messages));
		answer("abc", null);
		click(tab, "beginAfterButton");
		assertEquals("Could not interpret: abc", last(messages));
		answer("01:00:00");
		click(tab, "endBeforeButton");
		assertEquals("Minimal Duration: 00:00:01.500", ((javax.swing.JButton) get(tab, "minDurationButton")).getText());
		assertEquals("Maximal Duration", ((javax.swing.JButton) get(tab, "maxDurationButton")).getText());
		assertEquals("Begin After", ((javax.swing.JButton) get(tab, "beginAfterButton")).getText());

		choose(tab, "caseModeChooser", " case insensitive");
		choose(tab, "layer2Tiers", " Participant: speaker of corpus A");
		click(tab, "findButton");
		String mode = " Annotation" + M + " case insensitive" + M + " exact match";
		// The first field holds the time limits in milliseconds: minimum 1500, maximum 0 and begin
		// after 0 because both were refused, and end before 3600000 from 01:00:00. Then come three
		// rows of three patterns, each pattern with its mode, its relation to the right and its
		// relation below, each row closed by its tier choice; a carries an+:3 to b and overlap to
		// c.
		String query = String.join(S, "1500,0,0,3600000,3, 3, 1, 1, 1",
				"a", mode, "cns an+:3", "cns overlap", "b", mode, "cns none", "cns none", "", mode, "cns none", "cns none",
				" All Tiers ",
				"c", mode, "cns none", "cns none", "", mode, "cns none", "cns none", "", mode, "cns none", "cns none",
				" Participant: speaker of corpus A",
				"", mode, "cns none", "cns none", "", mode, "cns none", "cns none", "", mode, "cns none", "cns none",
				" All Tiers ");
		assertEquals(query, last(mediator.queries));
		// The used cells follow the filled patterns: a and b in the top row, and c at the start of
		// the middle row.
		assertTrue(mediator.calls.contains("setMatrixUsage [[true, true, false], [true, false, false], [false, false, false]]"));
		assertNotNull(mediator.getPersistent("multipleTierHistory"));

		// Clear empties patterns, relations, time limits and tier choices.
		click(tab, "clearButton");
		assertEquals("", ((JTextField) get(tab, "patternField_1")).getText());
		assertEquals("", ((JLabel) get(tab, "relation_1_2")).getText());
		assertEquals("Minimal Duration", ((javax.swing.JButton) get(tab, "minDurationButton")).getText());
		assertEquals(0, ((JComboBox) get(tab, "layer2Tiers")).getSelectedIndex());

		// the history brings back patterns, relations, tiers and times: Find sends the same query
		click(get(tab, "historyPanel"), "historyPrevious");
		assertEquals(" > 3 annot. ", ((JLabel) get(tab, "relation_1_2")).getText());
		assertEquals("End Before: 01:00:00", ((javax.swing.JButton) get(tab, "endBeforeButton")).getText());
		click(tab, "findButton");
		// The query replayed from history equals the first one exactly.
		assertEquals(2, mediator.queries.size());
		assertEquals(query, last(mediator.queries));

		// patterns not linked, and relations without patterns
		click(tab, "clearButton");
		type(tab, "patternField_1", "a");
		// Patterns 1 and 9 are not neighbours, so no relation can connect them.
		type(tab, "patternField_9", "z");
		answer((String) null);
		click(tab, "findButton");
		assertEquals("Please make sure that all non empty patterns are connected with constraints", last(messages));
		click(tab, "clearButton");
		// A relation is set between two empty cells; Find then marks pattern 3 and sends nothing.
		relate(tab, "relation_2_3", "No constraint");
		answer((String) null);
		click(tab, "findButton");
		assertEquals("Please define the patterns marked with XXXX", last(messages));
		assertEquals("XXXX", ((JTextField) get(tab, "patternField_3")).getText());
		assertEquals(2, mediator.queries.size());

		// 3 and 6 are neighbours, and the bottom row needs its relations too
		click(tab, "clearButton");
		for (String field : new String[] {"3", "6", "7", "8"}) type(tab, "patternField_" + field, field);
		answer((String) null);
		click(tab, "findButton");
		assertEquals("Please define the constraints marked with XXXX", last(messages));
		// 3 sits above 6, and 7 sits beside 8.
		assertEquals("XXXX", ((JLabel) get(tab, "relation_3_6")).getText());
		assertEquals("XXXX", ((JLabel) get(tab, "relation_7_8")).getText());
	}

	@Test
	public void domainChangeRefillsTheTierCombos() throws Exception {
		SearchPane pane = pane();
		// Each tab owns one query, q1 to q3, and all three start on the first domain.
		assertTrue(mediator.calls.containsAll(Arrays.asList("setQueryDomain q1 corpus A", "setQueryDomain q2 corpus A",
				"setQueryDomain q3 corpus A", "addDomainPanel corpus A", "checkForDomainErrors corpus A")));
		Object single = tab(pane, 1);
		Object domainPanel = find((java.awt.Container) single, SearchDomainPanel.class);
		// The size comes from getDomainSize, which the mediator fixes at 1234.
		assertEquals("1234 annotations", ((JLabel) get(domainPanel, "sizeLabel")).getText());
		JComboBox tiers = (JComboBox) get(single, "tierConstraintsChooser");
		// Cleared so that the exact sequence of the domain change can be compared.
		mediator.calls.clear();
		choose(domainPanel, "domainChooser", "corpus B");
		waitFor(() -> tiers.getItemAt(1).equals(" Tier Type: type of corpus B"));
		// Only q2, the single layer tab's query, moves to corpus B. The new domain panel polls
		// progress until it reaches 1 and only then checks for errors.
		assertEquals(Arrays.asList("setQueryDomain q2 corpus B", "addDomainPanel corpus B", "progress corpus B 0.5",
				"progress corpus B 1.0", "checkForDomainErrors corpus B"), mediator.calls);
		assertEquals(Arrays.asList(" All Tiers ", " Tier Type: type of corpus B", " Participant: speaker of corpus B",
				" Tier Name: corpus B words", " Tier Name: corpus B gloss"),
				Arrays.asList(tiers.getItemAt(0), tiers.getItemAt(1), tiers.getItemAt(2), tiers.getItemAt(3), tiers.getItemAt(4)));
		// Five items again, so the old domain's entries were replaced, not appended to.
		assertEquals(5, tiers.getItemCount());

		// the multiple layer tab also empties its patterns
		Object multiple = tab(pane, 2);
		type(multiple, "patternField_5", "x");
		// This tab's domain panel is reached through its field rather than through a component
		// search.
		choose(get(multiple, "domainPanel"), "domainChooser", "corpus B");
		JComboBox layer3 = (JComboBox) get(multiple, "layer3Tiers");
		waitFor(() -> layer3.getItemAt(4).equals(" Tier Name: corpus B gloss"));
		assertEquals(5, layer3.getItemCount());
		assertEquals("", ((JTextField) get(multiple, "patternField_5")).getText());
	}
}
