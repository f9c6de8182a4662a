/*
 * Keeps a most-recent-first list of earlier query strings and lets the user step through it with a
 * back and a forward button. Each entry it lands on goes back to the owning SearchListener through
 * setQuery. The list is read and written as one string joined by a fixed separator, so the owner
 * can store it, and remember puts each newly run query at the front. The shared index currentItem
 * decides which entry the next click shows.
 */
package mpi.annex.swingsearch;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import mpi.annex.search.Constants;

public class SearchHistoryPanel extends JPanel implements ActionListener {

    /**
     * Separator of the single-string form read by setHistory and written by getHistory.
     */
    private final String SPLITTER = "qzbxv";
    private SearchListener searchListener;
    private ArrayList history;
    /**
     * Index of the entry shown last; -1 means the next back click shows index 0.
     */
    int currentItem;
    private JButton historyPrevious;
    private JButton historyNext;
    private boolean persistentHistoryLoaded;

    public SearchHistoryPanel(SearchListener searchListener, Color backgroundColor) {
        this.searchListener = searchListener;
        history = new ArrayList();
        currentItem = 0;
        setBackground(backgroundColor);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(Box.createHorizontalStrut(5));
        JLabel historyLabel = new JLabel("Query History:");
        historyLabel.setFont(Constants.bigBoldFont);
        add(historyLabel);
        add(Box.createHorizontalStrut(10));
        historyPrevious = new JButton("<");
        // On Mac the button gets the panel background so it blends in; elsewhere the look and feel
        // default stays.
        if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
            historyPrevious.setBackground(backgroundColor);
        }
        historyPrevious.addActionListener(this);
        add(historyPrevious);
        add(Box.createHorizontalStrut(5));
        historyNext = new JButton(">");
        if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
            historyNext.setBackground(backgroundColor);
        }
        historyNext.addActionListener(this);
        add(historyNext);
        add(Box.createHorizontalGlue());
    }

    /** replaces the history by the entries of the given string; a null string
     * leaves the history as it is. In both cases the persistent history counts as loaded.
     */
    public void setHistory(String hist) {
        if (hist != null) {
            String[] his = hist.split(SPLITTER);
            history.clear();
            for (int i = 0; i < his.length; i++) {
                history.add(his[i]);
            }
            // -1 so that the first step back shows the most recent entry
            currentItem = -1;

        }
        persistentHistoryLoaded = true;
    }

    public void reset() {
        currentItem = -1;
    }

    public String getHistory() {
        if (history.size() == 0) {
            return "xxxNULL_STRINGxxx";
        }
        String his = "";
        for (int i = 0; i < history.size(); i++) {
            his += SPLITTER + history.get(i);
        }
        // Every entry is prefixed with the separator, so the first copy is cut off: entries a and
        // b give a, separator, b.
        return his.substring(SPLITTER.length());
    }

    public void remember(String item) {
        // if the same item is already at the top, don't store it again
        if (history.size() != 0 && item.equals(history.get(0))) {
            return;
        }
        history.add(0, item);
        // The new entry sits at index 0, so the first back click shows the query before it.
        currentItem = 0;
        // Adding first and trimming the oldest once the size reaches 20 keeps at most 19 entries.
        if (history.size() >= 20) {
            history.remove(history.size() - 1);
        }

    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == historyPrevious) {
            // Back moves to older entries: with c, b, a and currentItem 0, two clicks show b then
            // a, and a third does nothing.
            if (currentItem + 1 < history.size()) {
                currentItem++;
                searchListener.setQuery((String) history.get(currentItem));
            }
        } else {
            if (currentItem > 0) {

                currentItem--;
                searchListener.setQuery((String) history.get(currentItem));
            }
        }

    }
}
