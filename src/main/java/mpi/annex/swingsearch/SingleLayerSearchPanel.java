/*
 * Builds single-tier queries from three mode combos filled from the mediator's mode list, a
 * keyword field and a tier constraint combo refilled on each domain change. Find or Enter rejects
 * an empty field, checks n-gram and regular expression patterns, sends the encoded query under
 * this panel's query id and starts the result panel. A second, five-field form of the same query
 * goes to the history panel and the whole history is stored under "singleTierHistory". Picking a
 * history entry calls setQuery, which splits that form back into the controls.
 */
package mpi.annex.swingsearch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import mpi.annex.search.Constants;

public class SingleLayerSearchPanel extends JPanel implements SearchListener, ActionListener,
                                                                    ItemListener {

    private SearchMediator mediator;
    private String queryId;
    private Color backgroundColor;
    private String domainTypes;
    /**
     * Mode names shown in the three combos, read from the mediator's mode list in the constructor.
     */
    private String[] targetModes;
    private String[] caseModes;
    private String[] matchModes;
    private JComboBox targetModeChooser;
    private JComboBox caseModeChooser;
    private JComboBox matchModeChooser;
    private JComboBox tierConstraintsChooser;
    private JButton findButton;
    private JTextField queryField;
    private SearchResultPanel resultPanel;
    /**
     * Its history is loaded from and saved to the same persistent key, so earlier queries reappear
     * in later sessions.
     */
    private SearchHistoryPanel historyPanel;

    public SingleLayerSearchPanel(SearchMediator searchMediator) {
        super();
        mediator = searchMediator;
        backgroundColor = searchMediator.getBackgroundColor();
        setBackground(backgroundColor);
        // One id per panel, shared by the domain panel, the result panel and all mediator calls
        // below.
        queryId = searchMediator.createQuery();
        setLayout(new BorderLayout());

        JPanel definitionPanel = new JPanel();
        definitionPanel.setLayout(new BoxLayout(definitionPanel, BoxLayout.Y_AXIS));
        definitionPanel.setBackground(backgroundColor);
        // domain area
        SearchDomainPanel domainPanel = new SearchDomainPanel(mediator, queryId, this);

        definitionPanel.add(domainPanel);
        definitionPanel.add(Box.createVerticalStrut(20));
        historyPanel = new SearchHistoryPanel(this, backgroundColor);
        // When nothing is stored yet the mediator may return null, which setHistory treats as
        // keeping the empty history.
        historyPanel.setHistory(mediator.getPersistent("singleTierHistory"));
        definitionPanel.add(historyPanel);
        definitionPanel.add(Box.createVerticalStrut(15));
        // mode area
        JPanel modePanel = new JPanel();
        modePanel.setBackground(backgroundColor);
        modePanel.setLayout(new BoxLayout(modePanel, BoxLayout.X_AXIS));
        JLabel modeLabel = new JLabel("Mode:");
        modeLabel.setFont(Constants.bigBoldFont);
        modePanel.add(Box.createHorizontalStrut(5));
        modePanel.add(modeLabel);
        modePanel.add(Box.createHorizontalStrut(10));
        // Each group is a count string followed by that many names: for 2, " Annotation", "
        // 2-gram", 2, two case modes, 1, " substring match", the index i reads 0, 1-2, 3, 4-5, 6,
        // 7.
        ArrayList searchModes = mediator.getSearchModes(queryId);
        // first n target modes
        int i = 0;
        int nTargetModes = Integer.parseInt((String) searchModes.get(i));
        targetModes = new String[nTargetModes];
        for (int j = 0; j < nTargetModes; j++) {
            // Pre-increment keeps i on the last element read, so the next ++i lands on the
            // following count.
            targetModes[j] = (String) searchModes.get(++i);
        }
        targetModeChooser = new JComboBox(targetModes);
        if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
            targetModeChooser.setBackground(backgroundColor);
        }
        // Changing any mode only moves focus back to the query field; the choice is read when the
        // query is encoded.
        targetModeChooser.addItemListener(this);
        modePanel.add(targetModeChooser);
        modePanel.add(Box.createHorizontalStrut(5));
        // then n case modes
        int nCaseModes = Integer.parseInt((String) searchModes.get(++i));
        caseModes = new String[nCaseModes];
        for (int j = 0; j < nCaseModes; j++) {
            caseModes[j] = (String) searchModes.get(++i);
        }
        caseModeChooser = new JComboBox(caseModes);
        if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
            caseModeChooser.setBackground(backgroundColor);
        }
        caseModeChooser.addItemListener(this);
        modePanel.add(caseModeChooser);
        modePanel.add(Box.createHorizontalStrut(5));
        // then n match modes
        int nMatchModes = Integer.parseInt((String) searchModes.get(++i));
        matchModes = new String[nMatchModes];
        for (int j = 0; j < nMatchModes; j++) {
            matchModes[j] = (String) searchModes.get(++i);
        }
        matchModeChooser = new JComboBox(matchModes);
        if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
            matchModeChooser.setBackground(backgroundColor);
        }
        matchModeChooser.addItemListener(this);
        modePanel.add(matchModeChooser);
        modePanel.add(Box.createHorizontalStrut(30));
        definitionPanel.add(modePanel);
        definitionPanel.add(Box.createVerticalStrut(15));
        // query area
        JPanel queryPanel = new JPanel();
        queryPanel.setBackground(backgroundColor);
        queryPanel.setLayout(new BoxLayout(queryPanel, BoxLayout.X_AXIS));
        queryPanel.add(Box.createHorizontalStrut(50));
        findButton = new JButton("Find");
        if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
            findButton.setBackground(backgroundColor);
        }
        findButton.addActionListener(this);
        queryPanel.add(findButton);
        queryPanel.add(Box.createHorizontalStrut(10));
        queryField = new JTextField();
        queryField.setFont(Constants.normalFont);
        queryField.addActionListener(this);
        queryField.requestFocus();
        queryPanel.add(queryField);
        queryPanel.add(Box.createHorizontalStrut(10));
        // tier restriction area
        Dimension comboSize = new Dimension(250, 25);
        // Left empty here; fillTierConstraintsCombo fills it once a domain is chosen.
        tierConstraintsChooser = new JComboBox();

        if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
            tierConstraintsChooser.setBackground(backgroundColor);
        }
        tierConstraintsChooser.setPreferredSize(comboSize);
        tierConstraintsChooser.setMaximumRowCount(20);
        queryPanel.add(tierConstraintsChooser);
        queryPanel.add(Box.createHorizontalStrut(30));
        definitionPanel.add(queryPanel);
        definitionPanel.add(Box.createVerticalStrut(15));

        add(definitionPanel, BorderLayout.NORTH);
        // result area
        resultPanel = new SearchResultPanel(mediator, queryId);
        add(resultPanel, BorderLayout.CENTER);
        queryField.requestFocus();
    }

    /**
     * Polls every 200 ms until the combo exists, ignoring interrupts, then lists " All Tiers "
     * first, then tier types, participants and tier names from the mediator, each with its prefix.
     * The selected label is later sent unchanged as the last field of the encoded query.
     */
    public void fillTierConstraintsCombo() {
        // wait until the combo box has been constructed
        while (tierConstraintsChooser == null) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ie) {
            }
        }
        // Clearing first drops the entries of the previous domain, so the list matches the current
        // one.
        tierConstraintsChooser.removeAllItems();
        tierConstraintsChooser.addItem(" All Tiers ");
        ArrayList tierTypes = mediator.getTierTypes(queryId);
        for (int i = 0; i < tierTypes.size(); i++) {
            tierConstraintsChooser.addItem(" Tier Type: " + tierTypes.get(i));
        }
        ArrayList participants = mediator.getParticipants(queryId);
        for (int i = 0; i < participants.size(); i++) {
            tierConstraintsChooser.addItem(" Participant: " + participants.get(i));
        }
        ArrayList tierNames = mediator.getTierNames(queryId);
        for (int i = 0; i < tierNames.size(); i++) {
            tierConstraintsChooser.addItem(" Tier Name: " + tierNames.get(i));
        }
    }

    /** called when the selected domain has been changed
     */
    public void domainChanged() {
        // Revalidates after refilling so the combo's new contents are laid out.
        fillTierConstraintsCombo();
        validate();
    }

    /** called when the search has been stopped
     */
    public void queryStopped() {
        queryField.requestFocus();
    }

    /**
     * Five fields in the order target, case, match, keyword, tier; setQuery reads them back by
     * these positions. Unlike encodeQuery, the keyword is kept untrimmed.
     */
    private String makeSaveableQuery() {
        String keyword = queryField.getText();
        if ("xxxSAFE_SPLITTERxxx".equals(keyword)) {
            keyword = "[UNPRINTABLE]";
        }
        return targetModeChooser.getSelectedItem() + "xxxSAFE_SPLITTERxxx" +
                caseModeChooser.getSelectedItem() + "xxxSAFE_SPLITTERxxx" +
                matchModeChooser.getSelectedItem() + "xxxSAFE_SPLITTERxxx" +
                keyword + "xxxSAFE_SPLITTERxxx" +
                tierConstraintsChooser.getSelectedItem();
    }

    /** loads in a query saved by makeSaveableQuery; the individual fields
     * are separated by a splitter inside the same string
     */
    public void setQuery(String savedQuery) {
        // Positions 0 to 4 follow makeSaveableQuery. On these non-editable combos, setSelectedItem
        // with a value not in the list leaves the current selection unchanged, such as a tier
        // label from another domain.
        String[] q = savedQuery.split("xxxSAFE_SPLITTERxxx");
        targetModeChooser.setSelectedItem(q[0]);
        caseModeChooser.setSelectedItem(q[1]);
        matchModeChooser.setSelectedItem(q[2]);
        queryField.setText(q[3]);
        tierConstraintsChooser.setSelectedItem(q[4]);
    }

    /**
     * Same field layout as the substring panel, but the modes come from the combos, the keyword is
     * trimmed, the two middle fields hold "cns none" and the last is the chosen tier label, such
     * as " Tier Type: " plus a type.
     */
    private String encodeQuery() {

        String mode = targetModeChooser.getSelectedItem() + "xxxMODE_SPLITTERxxx" +
                caseModeChooser.getSelectedItem() + "xxxMODE_SPLITTERxxx" +
                matchModeChooser.getSelectedItem();

        // a binary value for each of the format fields, then the keyword
        String query = "0, 0, 0, 0, 1, 1, 1" + "xxxSAFE_SPLITTERxxx";
        String keyword = queryField.getText();
        if ("xxxSAFE_SPLITTERxxx".equals(keyword)) {
            keyword = "[UNPRINTABLE]";
        }

        query += keyword.trim() + "xxxSAFE_SPLITTERxxx" + mode + "xxxSAFE_SPLITTERxxx" + "cns none" + 
                "xxxSAFE_SPLITTERxxx" + "cns none" + "xxxSAFE_SPLITTERxxx";



        query += tierConstraintsChooser.getSelectedItem();
        return query;
    }

    /** Returns false (after showing a warning dialog)
     * when the query is not ok
     */
    private boolean checkQueryValidity() {
        String targetMode = (String) targetModeChooser.getSelectedItem();

        String queryString = queryField.getText().trim();
        // for ngrams there should be at least one non-wildcard part;
        // a NOT() request should have characters inside the ()

        if (!targetMode.equals(" Annotation")) {
            // validity check for ngram patterns
            String[] parts = queryString.split(" +");
            boolean onlyWildcards = true; // default, it will be shown not to be true
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].equals("#")) {
                    onlyWildcards = false;
                }
                if (parts[i].equals("NOT()")) {
                    JOptionPane.showMessageDialog(null, "A NOT() must have a value between ( and ) ", "Illegal NOT() pattern",
                                                  JOptionPane.ERROR_MESSAGE);
                    queryField.requestFocus();
                    return false;
                }
            }
            if (onlyWildcards) {
                JOptionPane.showMessageDialog(null, "An n-gram pattern must contain at least one character other than #",
                                              "Only wildcards in pattern", JOptionPane.ERROR_MESSAGE);
                queryField.requestFocus();

                return false;
            }
        }

        // test regexp
        String matchMode = (String) matchModeChooser.getSelectedItem();
        if (matchMode.equals(" regular expression")) {
            String[] queryParts = new String[1];
            queryParts[0] = queryString;
            // For any target whose name contains "gram", each space-separated part is compiled on
            // its own, so "a+ (b" fails on "(b".
            if ((((String) targetModeChooser.getSelectedItem()).toLowerCase()).indexOf("gram") >= 0) {
                queryParts = queryString.split(" ");
            }
            for (int i = 0; i < queryParts.length; i++) {
                try {
                    Pattern.compile(queryParts[i]);
                } catch (PatternSyntaxException e) {
                    JOptionPane.showMessageDialog(null, 
                            "Not a valid regular expression:\n\n     " + queryParts[i],
                            "Error", JOptionPane.ERROR_MESSAGE);
                    queryField.requestFocus();
                    return false;
                }
            }
        }
        return true;

    }

    /** the find button was pressed or enter was typed in the query field
     */
    public void actionPerformed(ActionEvent actionEvent) {
        Object source = actionEvent.getSource();
        if (source == findButton || source == queryField) {
            // Text from the empty-query or regular expression messages is treated as no input, so
            // it is never sent as a keyword.
            if (queryField.getText().length() == 0 || queryField.getText().equals("Error, empty query string") ||
                queryField.getText().startsWith("Not a valid regular expression")) {
                queryField.requestFocus();

                queryField.setText("Error, empty query string");

                queryField.setSelectionStart(0);
                queryField.setSelectionEnd(100);
                return;
            }
            // Dialogs come only after the emptiness check; on failure nothing is sent and the
            // history is unchanged.
            if (!checkQueryValidity()) {
                return;
            }
            // Order: send, start result updates, then record and store the history, so only
            // queries that passed every check reach the saved history.
            mediator.doQuery(encodeQuery(), queryId);
            resultPanel.startUpdating();
            historyPanel.remember(makeSaveableQuery());
            mediator.putPersistent("singleTierHistory", historyPanel.getHistory());

        }
    }

    /**
     * Any combo change returns focus to the query field so the user can keep typing.
     */
    public void itemStateChanged(ItemEvent e) {
        queryField.requestFocus();

    }
}
