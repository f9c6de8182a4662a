/*
 * Implements SearchMediator for the panes under test. It answers with fixed search modes and with
 * tiers derived from each query's domain, and it logs calls, queries, stored values and viewed
 * items in lists the tests inspect. Queries get the ids q1, q2 and so on in creation order.
 * setQueryDomain records which domain each id uses, so the tier lists for a query follow its
 * latest domain. The static helpers run code on the Swing event thread, poll for conditions,
 * answer modal dialogs from a timer, and reach private fields and nested components.
 */
package mpi.annex.swingsearch;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import mpi.annex.search.SearchHit;
import mpi.annex.search.SearchStatistics;

/** A mediator that records what the panes ask of it, plus the helpers that work the panes. */
public class TestMediator implements SearchMediator {
	/**
	 * Names and arguments of calls, in order; tests compare the list as a whole or search it.
	 */
	ArrayList calls = new ArrayList();
	ArrayList queries = new ArrayList();
	HashMap persistent = new HashMap();
	HashMap domainOf = new HashMap();
	/** progress a domain reports on successive polls */
	float[] domainProgress = {0.5f, 1f};
	/**
	 * Index into domainProgress, reset by setQueryDomain, so each domain change starts again at
	 * 0.5.
	 */
	int progressPolls;
	/**
	 * The same object is returned on every poll, so tests steer a panel by changing its fields.
	 */
	SearchStatistics statistics = new SearchStatistics();
	ArrayList frequencies = new ArrayList();
	ArrayList viewed = new ArrayList();
	int nQueries;

	public void init() {}
	public ArrayList getDomainInfo() { return new ArrayList(Arrays.asList("corpus A", "corpus B")); }
	public JComponent getSearchComponent() { return null; }
	public String createQuery() { return "q" + (++nQueries); }
	public ArrayList getSearchModes(String queryId) {
		// Each group starts with its size as a string: three targets, two case modes and three
		// match modes.
		return new ArrayList(Arrays.asList("3", " Annotation", " N-gram within annotation", " N-gram over annotations",
				"2", " case sensitive", " case insensitive", "3", " exact match", " substring match", " regular expression"));
	}
	public ArrayList getTierNames(String queryId) {
		// Two tier names per domain; with the one type, the one participant and All Tiers, this
		// gives the five items the tests wait for.
		return new ArrayList(Arrays.asList(domainOf.get(queryId) + " words", domainOf.get(queryId) + " gloss"));
	}
	public ArrayList getTierTypes(String queryId) { return new ArrayList(Arrays.asList("type of " + domainOf.get(queryId))); }
	public ArrayList getParticipants(String queryId) { return new ArrayList(Arrays.asList("speaker of " + domainOf.get(queryId))); }
	public void setQueryDomain(String queryId, String domain) {
		calls.add("setQueryDomain " + queryId + " " + domain);
		domainOf.put(queryId, domain);
		progressPolls = 0;
	}
	public void addDomainPanel(String domain, SearchDomainPanel panel) { calls.add("addDomainPanel " + domain); }
	public void addResultPanel(String queryId, SearchResultPanel panel) { calls.add("addResultPanel " + queryId); }
	public void doQuery(String encodedQuery, String queryId) { queries.add(encodedQuery); }
	public void cancelQuery(String queryId) { calls.add("cancelQuery " + queryId); }
	public SearchStatistics getSearchStatistics(String queryId) {
		calls.add("getSearchStatistics");
		return statistics;
	}
	public List getHits(int start, int stop, int max, String queryId) {
		calls.add("getHits " + start + " " + stop + " " + max);
		ArrayList hits = new ArrayList();
		// The loop stops at nHits as well as at stop, so the last page can be shorter than the one
		// asked for.
		for (int i = start; i < stop && i < statistics.nHits; i++) {
			SearchHit hit = new SearchHit();
			hit.annotation = "the big dog " + i;
			hit.hitPositionInAnnotation = 4;
			hit.hitLength = 3;
			hit.leftContext.add("near");
			hit.leftContext.add("far");
			hit.rightContext.add("after");
			hit.tierName = "words";
			hit.participant = "ann";
			hit.beginTime = 3500;
			hit.endTime = 3723500;
			hits.add(hit);
		}
		return hits;
	}
	public ArrayList getHitsFromDatabase(int start, int stop, int max, String queryId) { return null; }
	public ArrayList getFrequencyInfo(int start, int stop, String queryId) { return frequencies; }
	public void showInViewer(Object item, String queryId) { viewed.add(item); }
	public void showInCorpusStructure(Object item, String queryId) {}
	public Color getBackgroundColor() { return Color.white; }
	public void checkForDomainErrors(String domain) { calls.add("checkForDomainErrors " + domain); }
	public float getDomainInitializationProgress(String domain) {
		// Clamped to the last entry, so progress stays at 1 after two polls.
		float progress = domainProgress[Math.min(progressPolls++, domainProgress.length - 1)];
		calls.add("progress " + domain + " " + progress);
		return progress;
	}
	public int getDomainSize(String domain) { return 1234; }
	public void putPersistent(String key, String value) { persistent.put(key, value); }
	public String getPersistent(String key) { return (String) persistent.get(key); }
	public void deletePersistent(String key) { persistent.remove(key); }
	public void setMatrixUsage(boolean[][] usage, String queryId) { calls.add("setMatrixUsage " + Arrays.deepToString(usage)); }
	public boolean[][] getMatrixUsage(String queryId) { return null; }

	// helpers that work the panes as a user would

	/** the messages of the dialogs answered so far */
	static ArrayList messages = new ArrayList();
	/**
	 * Only one answerer runs at a time; a new answer call stops the old one and drops the answers
	 * it had left.
	 */
	private static Timer answerer;

	/** runs on the event thread and waits for it */
	static void edt(Runnable r) throws Exception {
		// Blocks until r has run, so it must not be called from the event thread itself.
		SwingUtilities.invokeAndWait(r);
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Up to 100 tries 50 ms apart, about five seconds; the condition is read on the event
		// thread, after the events queued before it.
		for (int i = 0; i < 100; i++) {
			final boolean[] ok = new boolean[1];
			edt(() -> ok[0] = condition.getAsBoolean());
			if (ok[0]) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** answers the next modal dialogs one by one: types the answer (if not null) and presses OK */
	static void answer(String... answers) {
		if (answerer != null) {
			answerer.stop();
		}
		final LinkedList queue = new LinkedList(Arrays.asList(answers));
		// The timer fires on the event thread, which keeps dispatching while a modal dialog holds
		// the click that opened it.
		answerer = new Timer(50, e -> {
			for (Window w : Window.getWindows()) {
				// Only dialogs that are showing are answered; a null answer only confirms the
				// dialog.
				if (w instanceof JDialog && w.isShowing() && !queue.isEmpty()) {
					JOptionPane pane = (JOptionPane) find((Container) w, JOptionPane.class);
					// The message is recorded first so that tests can check it in messages.
					messages.add(String.valueOf(pane.getMessage()));
					String text = (String) queue.removeFirst();
					if (text != null) {
						((JTextField) find(pane, JTextField.class)).setText(text);
					}
					button(pane, "OK").doClick();
				}
			}
			// Once every answer is used the timer stops, and any further dialog is left
			// unanswered.
			if (queue.isEmpty()) {
				((Timer) e.getSource()).stop();
			}
		});
		answerer.start();
	}

	static Object get(Object o, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not at its superclasses;
			// lookup failures are rethrown unchecked.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** the first component of the class, depth first */
	static Component find(Container c, Class type) {
		// Depth first: a matching child wins over anything inside it, and the first subtree
		// holding a match is searched a second time to return that match.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return child;
			}
			if (child instanceof Container && find((Container) child, type) != null) {
				return find((Container) child, type);
			}
		}
		return null;
	}

	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			// Matches the exact button text, such as OK.
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				return (AbstractButton) child;
			}
			if (child instanceof Container && button((Container) child, text) != null) {
				return button((Container) child, text);
			}
		}
		return null;
	}
}
