/*
 * Checks that a SearchResultPanel follows a running search through the mediator's statistics. Once
 * progress reaches 1, the panel loads a page of hits and the frequency list. The test changes the
 * single SearchStatistics object that TestMediator returns and waits for the labels to follow. It
 * then pages through the hits, double-clicks one, and stops a second search part way.
 */
package mpi.annex.swingsearch;

import static mpi.annex.swingsearch.TestMediator.edt;
import static mpi.annex.swingsearch.TestMediator.get;
import static mpi.annex.swingsearch.TestMediator.waitFor;
import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListModel;

import org.junit.Test;

public class SearchResultPanelTest {

	static String text(Object panel, String label) {
		return ((JLabel) get(panel, label)).getText();
	}

	static void click(Object panel, String button) throws Exception {
		JButton b = (JButton) get(panel, button);
		edt(() -> b.doClick());
	}

	@Test
	public void followsTheSearchThenShowsHitsFrequenciesAndViewer() throws Exception {
		TestMediator mediator = new TestMediator();
		SearchResultPanel[] panels = new SearchResultPanel[1];
		JFrame frame = new JFrame();
		edt(() -> {
			panels[0] = new SearchResultPanel(mediator, "q7");
			frame.add(panels[0]);
			frame.pack();
			frame.setVisible(true);
		});
		SearchResultPanel panel = panels[0];
		// Construction registers the panel for its query id.
		assertEquals(Arrays.asList("addResultPanel q7"), mediator.calls);

		// while the search runs only its statistics are shown
		mediator.statistics.progress = 0.5f;
		mediator.statistics.nHits = 3;
		mediator.statistics.nAnnotationsWithHit = 2;
		mediator.statistics.nAnnotationsSearched = 40;
		edt(() -> panel.startUpdating());
		waitFor(() -> text(panel, "hitsLabel").equals("Hits: 3"));
		assertEquals("Annotations with hits: 2", text(panel, "annotationsWithHitLabel"));
		assertEquals("Annotations searched: 40", text(panel, "annotationsSearchedLabel"));
		assertTrue(((JButton) get(panel, "stopButton")).isEnabled());
		// No hits are fetched while progress is below 1.
		assertFalse(mediator.calls.toString().contains("getHits"));

		mediator.frequencies.addAll(Arrays.asList("big: 80", "bag: 40"));
		mediator.statistics.nHits = 120;
		mediator.statistics.progress = 1;
		// With 120 hits and pages of 50, the first page covers 1 to 50.
		waitFor(() -> text(panel, "pageLabel").equals("1 - 50 of 120"));
		assertTrue(mediator.calls.contains("getHits 0 50 50"));
		assertFalse(((JButton) get(panel, "stopButton")).isEnabled());
		JTable table = (JTable) get(panel, "hitTable");
		assertEquals(50, table.getRowCount());
		Object[] row = new Object[7];
		for (int i = 0; i < 7; i++) {
			row[i] = table.getValueAt(0, i);
		}
		// In "the big dog 0" the match starts at position 4 with length 3, which is "big". The
		// left column shows the stored left context reversed, followed by the text before the
		// match. Times 3500 and 3723500 ms come out in SearchUtil's formats.
		assertEquals(Arrays.asList("far near the", "big", "dog 0 after", "words", "ann", "3.500", "01:02:03.500"), Arrays.asList(row));
		ListModel frequencies = ((javax.swing.DefaultListModel) get(panel, "frequencyListModel"));
		assertEquals(2, frequencies.getSize());
		assertEquals("big: 80", frequencies.getElementAt(0));

		// paging
		click(panel, "previousButton");
		// Previous on the first page changes nothing.
		assertEquals("1 - 50 of 120", text(panel, "pageLabel"));
		click(panel, "nextButton");
		click(panel, "nextButton");
		// Two pages on, the mediator returns only hits 100 to 119, since it stops at nHits.
		assertEquals("101 - 120 of 120", text(panel, "pageLabel"));
		assertFalse(((JButton) get(panel, "nextButton")).isEnabled());
		assertEquals("the big dog 100", ((mpi.annex.search.SearchHit) ((java.util.List) get(panel, "hits")).get(0)).annotation);
		click(panel, "previousButton");
		assertEquals("51 - 100 of 120", text(panel, "pageLabel"));

		// a double click on a hit shows it in the viewer
		edt(() -> {
			Rectangle r = table.getCellRect(2, 1, true);
			// A double click on row 2 of the page covering 51 to 100 selects hit 52.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1));
		});
		assertEquals(1, mediator.viewed.size());
		assertEquals("the big dog 52", ((mpi.annex.search.SearchHit) mediator.viewed.get(0)).annotation);

		// Stop cancels a running search and shows what was found so far
		mediator.statistics.progress = 0.2f;
		mediator.statistics.nHits = 2;
		mediator.frequencies.clear();
		edt(() -> panel.startUpdating());
		waitFor(() -> text(panel, "hitsLabel").equals("Hits: 2"));
		// Stop shows the two hits found so far and the frequency list, which is now empty.
		click(panel, "stopButton");
		assertTrue(mediator.calls.contains("cancelQuery q7"));
		assertEquals("1 - 2 of 2", text(panel, "pageLabel"));
		assertEquals(2, table.getRowCount());
		assertEquals(0, frequencies.getSize());
		// No calls are added over 600 ms, so the polling ended with Stop.
		int polls = mediator.calls.size();
		Thread.sleep(600);
		assertEquals(polls, mediator.calls.size());
		edt(() -> frame.dispose());
	}
}
