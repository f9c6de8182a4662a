/*
 * After startUpdating, polls the mediator every 250 ms for the query's statistics and shows
 * progress and counts until progress reaches 1 or Stop cancels the query. searchEnded then records
 * the hit total, shows the first page of hits and lists up to N_FREQUENCIES frequency rows. The
 * previous and next buttons move firstHit by a page and reload it through showPage. showPage also
 * replaces the hits list, so a double-clicked table row indexes the matching SearchHit. The timer
 * and the three buttons share actionPerformed, which tells them apart by event source.
 */
package mpi.annex.swingsearch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

import mpi.annex.search.Constants;
import mpi.annex.search.SearchHit;
import mpi.annex.search.SearchStatistics;

/**
 * Follows a running search and then shows its hits a page at a time, with the frequencies of the
 * hit values beside them. A double click on a hit shows it in the client's viewer.
 */
public class SearchResultPanel extends JPanel implements ActionListener {

	/**
	 * PAGE_SIZE is both the width of the index range asked for and the count passed to getHits.
	 */
	private static final int PAGE_SIZE = 50;
	private static final int N_FREQUENCIES = 200;
	private SearchMediator mediator;
	private String queryId;
	private JProgressBar progressBar;
	private JLabel hitsLabel;
	private JLabel annotationsWithHitLabel;
	private JLabel annotationsSearchedLabel;
	private JButton stopButton;
	private JButton previousButton;
	private JButton nextButton;
	private JLabel pageLabel;
	private DefaultTableModel hitTableModel;
	private JTable hitTable;
	private DefaultListModel frequencyListModel;
	private Timer updateTimer;
	/** the hits of the page shown, in table order */
	private List hits;
	/**
	 * firstHit is the index of the first hit shown, and nHits is the total from the ended search's
	 * statistics; together they decide the page label and which arrows are enabled.
	 */
	private int firstHit;
	private int nHits;

	public SearchResultPanel(SearchMediator mediator, String queryId) {
		this.mediator = mediator;
		this.queryId = queryId;
		mediator.addResultPanel(queryId, this);
		Color backgroundColor = mediator.getBackgroundColor();
		setBackground(backgroundColor);
		setLayout(new BorderLayout());

		JPanel statusPanel = new JPanel();
		statusPanel.setBackground(backgroundColor);
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
		statusPanel.add(Box.createHorizontalStrut(5));
		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		statusPanel.add(progressBar);
		statusPanel.add(Box.createHorizontalStrut(10));
		hitsLabel = new JLabel();
		hitsLabel.setFont(Constants.normalFont);
		statusPanel.add(hitsLabel);
		statusPanel.add(Box.createHorizontalStrut(10));
		annotationsWithHitLabel = new JLabel();
		annotationsWithHitLabel.setFont(Constants.normalFont);
		statusPanel.add(annotationsWithHitLabel);
		statusPanel.add(Box.createHorizontalStrut(10));
		annotationsSearchedLabel = new JLabel();
		annotationsSearchedLabel.setFont(Constants.normalFont);
		statusPanel.add(annotationsSearchedLabel);
		statusPanel.add(Box.createHorizontalGlue());
		stopButton = new JButton("Stop");
		previousButton = new JButton("<");
		nextButton = new JButton(">");
		JButton[] buttons = new JButton[] {stopButton, previousButton, nextButton};
		for (int i = 0; i < buttons.length; i++) {
			if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
				buttons[i].setBackground(backgroundColor);
			}
			// All three buttons stay disabled until startUpdating or a finished search enables the
			// ones that apply.
			buttons[i].setEnabled(false);
			buttons[i].addActionListener(this);
		}
		statusPanel.add(stopButton);
		statusPanel.add(Box.createHorizontalStrut(20));
		statusPanel.add(previousButton);
		statusPanel.add(Box.createHorizontalStrut(5));
		pageLabel = new JLabel();
		pageLabel.setFont(Constants.normalFont);
		statusPanel.add(pageLabel);
		statusPanel.add(Box.createHorizontalStrut(5));
		statusPanel.add(nextButton);
		statusPanel.add(Box.createHorizontalStrut(5));
		// Zeroed statistics make the labels show zero counts before any query runs.
		showStatistics(new SearchStatistics());
		add(statusPanel, BorderLayout.NORTH);

		hitTableModel = new DefaultTableModel(new Object[] {"Left Context", "Hit", "Right Context",
				"Tier", "Participant", "Begin", "End"}, 0);
		hitTable = new JTable(hitTableModel);
		hitTable.setFont(Constants.normalFont);
		// With no editor for Object, which is the class of every DefaultTableModel column, cells
		// can't be edited, so a double click reaches the mouse listener instead of starting an
		// edit.
		hitTable.setDefaultEditor(Object.class, null);
		hitTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = hitTable.rowAtPoint(e.getPoint());
				// rowAtPoint gives -1 outside the rows, and the check skips those clicks.
				if (e.getClickCount() == 2 && row >= 0) {
					SearchResultPanel.this.mediator.showInViewer(hits.get(row), SearchResultPanel.this.queryId);
				}
			}
		});
		add(new JScrollPane(hitTable), BorderLayout.CENTER);

		frequencyListModel = new DefaultListModel();
		JList frequencyList = new JList(frequencyListModel);
		frequencyList.setFont(Constants.normalFont);
		JScrollPane frequencyPane = new JScrollPane(frequencyList);
		frequencyPane.setColumnHeaderView(new JLabel(" Frequencies"));
		frequencyPane.setPreferredSize(new Dimension(200, 100));
		add(frequencyPane, BorderLayout.EAST);

		hits = new ArrayList();
		updateTimer = new Timer(250, this);
		updateTimer.setInitialDelay(0);
	}

	/** follows the query just started with the mediator until it ends, then shows its results
	 */
	public void startUpdating() {
		// The old page is dropped along with the table rows, and only Stop is enabled while the
		// new search runs.
		hits = new ArrayList();
		hitTableModel.setRowCount(0);
		frequencyListModel.clear();
		pageLabel.setText("");
		previousButton.setEnabled(false);
		nextButton.setEnabled(false);
		stopButton.setEnabled(true);
		updateTimer.restart();
	}

	private void showStatistics(SearchStatistics statistics) {
		progressBar.setValue((int) (100 * statistics.progress));
		hitsLabel.setText("Hits: " + statistics.nHits);
		annotationsWithHitLabel.setText("Annotations with hits: " + statistics.nAnnotationsWithHit);
		annotationsSearchedLabel.setText("Annotations searched: " + statistics.nAnnotationsSearched);
	}

	private void searchEnded(SearchStatistics statistics) {
		updateTimer.stop();
		stopButton.setEnabled(false);
		showStatistics(statistics);
		// nHits is fixed from the final statistics, and later pages are fetched on demand within
		// that total.
		nHits = statistics.nHits;
		// This must come after nHits is set, because showPage uses it for the label and the next
		// button.
		showPage(0);
		// each row is a String such as "value: count", most frequent first
		ArrayList frequencies = mediator.getFrequencyInfo(0, N_FREQUENCIES, queryId);
		for (int i = 0; i < frequencies.size(); i++) {
			frequencyListModel.addElement(frequencies.get(i));
		}
	}

	private void showPage(int first) {
		firstHit = first;
		hits = mediator.getHits(first, first + PAGE_SIZE, PAGE_SIZE, queryId);
		hitTableModel.setRowCount(0);
		for (int i = 0; i < hits.size(); i++) {
			SearchHit hit = (SearchHit) hits.get(i);
			String annotation = hit.annotation;
			// Both ends are clamped to the annotation's length, so substring can't throw when the
			// position or length runs past it; "the cat sat" with position 4 and length 3 gives
			// hit "cat", left "the" and right "sat" once trimmed.
			int hitBegin = Math.min(hit.hitPositionInAnnotation, annotation.length());
			int hitEnd = Math.min(hitBegin + hit.hitLength, annotation.length());
			// the left context comes nearest first
			String left = annotation.substring(0, hitBegin);
			for (int j = 0; j < hit.leftContext.size(); j++) {
				// Each item is put in front of the text built so far, so item 0 ends up next to
				// the annotation and the last item at the far left.
				left = hit.leftContext.get(j) + " " + left;
			}
			String right = annotation.substring(hitEnd);
			for (int j = 0; j < hit.rightContext.size(); j++) {
				// Right context is appended in order, so item 0 comes first after the annotation's
				// tail.
				right += " " + hit.rightContext.get(j);
			}
			hitTableModel.addRow(new Object[] {left.trim(), annotation.substring(hitBegin, hitEnd),
					right.trim(), hit.tierName, hit.participant,
					SearchUtil.formatShortTimeString(hit.beginTime),
					SearchUtil.formatShortTimeString(hit.endTime)});
		}
		// With first 50, a page of 20 hits and nHits 70, the label reads "51 - 70 of 70", previous
		// is enabled, and next is disabled because 100 is not below 70.
		pageLabel.setText(nHits == 0 ? "no hits" : (first + 1) + " - " + (first + hits.size()) + " of " + nHits);
		previousButton.setEnabled(first > 0);
		nextButton.setEnabled(first + PAGE_SIZE < nHits);
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == updateTimer) {
			SearchStatistics statistics = mediator.getSearchStatistics(queryId);
			showStatistics(statistics);
			if (statistics.progress >= 1) {
				searchEnded(statistics);
			}
		} else if (source == stopButton) {
			mediator.cancelQuery(queryId);
			// Statistics are read after cancelling, so the counts shown are those reached when the
			// search stopped.
			searchEnded(mediator.getSearchStatistics(queryId));
		} else if (source == previousButton) {
			// Clamping to 0 keeps the first index valid on a partial step back.
			showPage(Math.max(0, firstHit - PAGE_SIZE));
		} else if (source == nextButton) {
			// next is enabled only while this index is below nHits.
			showPage(firstHit + PAGE_SIZE);
		}
	}
}
