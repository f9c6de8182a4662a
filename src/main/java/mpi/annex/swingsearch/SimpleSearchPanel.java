/*
 * Offers a one-field substring search. Find or Enter rejects an empty field; otherwise it builds a
 * query with fixed modes (annotation target, case insensitive, substring match) over all tiers and
 * hands it to the mediator, then tells the result panel to start updating. The domain panel, the
 * result panel and every doQuery call share the single query id made in the constructor, which
 * ties them together at the mediator.
 */
package mpi.annex.swingsearch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import mpi.annex.search.Constants;

public class SimpleSearchPanel extends JPanel implements SearchListener, ActionListener {

    private SearchMediator mediator;
    private String queryId;
    private SearchDomainPanel domainPanel;
    private SearchResultPanel resultPanel;
    private JButton findButton;
    private JTextField queryField;
    private boolean initialising;

    public SimpleSearchPanel(SearchMediator mediator) {
        this.mediator = mediator;
        initialising = true;
        // Created once, before the domain and result panels that need it, and reused for every
        // search from this panel.
        queryId = mediator.createQuery();
        Color backgroundColor = mediator.getBackgroundColor();
        setBackground(backgroundColor);
        setLayout(new BorderLayout());
        JPanel definitionPanel = new JPanel();
        definitionPanel.setLayout(new BoxLayout(definitionPanel, BoxLayout.Y_AXIS));
        definitionPanel.setBackground(backgroundColor);

        // domain area
        domainPanel = new SearchDomainPanel(mediator, queryId, this);

        definitionPanel.add(domainPanel);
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
        // Starts empty with room for about 50 columns.
        queryField = new JTextField("", 50);
        queryField.setFont(Constants.normalFont);
        queryField.addActionListener(this);
        queryField.requestFocus();
        queryPanel.add(queryField);
        queryPanel.add(Box.createHorizontalStrut(50));
        definitionPanel.add(queryPanel);

        definitionPanel.add(Box.createVerticalStrut(5));


        add(definitionPanel, BorderLayout.NORTH);
        // result area
        resultPanel = new SearchResultPanel(mediator, queryId);
        add(resultPanel, BorderLayout.CENTER);
        // Focus is asked for again once the whole panel is built, so typing can start at once.
        queryField.requestFocus();
    }

    /** called when the search has been stopped
     */
    public void queryStopped() {
        queryField.requestFocus();
    }

    /** called when the selected domain has been changed
     */
    public void domainChanged() {
    // not used here
    }

    /** not used here, the simple search has a single input field
     */
    public void setQuery(String encodedQuery) {
    }

    private String encodeQuery() {
        // The three mode values keep the leading spaces used by mode names such as " Annotation"
        // and are joined by the mode splitter so they travel as one field.
        String mode = " Annotation" + "xxxMODE_SPLITTERxxx" + " case insensitive" + "xxxMODE_SPLITTERxxx" + " substring match";

        // a binary value for each of the format fields, then the keyword
        String query = "0, 0, 0, 0, 1, 1, 1" + "xxxSAFE_SPLITTERxxx";
        String keyword = queryField.getText();
        // A keyword that is exactly the field splitter is swapped for a placeholder so it is not
        // read as a field boundary.
        if ("xxxSAFE_SPLITTERxxx".equals(keyword)) {
            keyword = "[UNPRINTABLE]";
        }

        // Fields are flags, keyword, mode, two empty fields and the tier constraint; for "cat"
        // this gives flags S cat S " Annotation" M " case insensitive" M " substring match" S S S
        // " All Tiers ", with S and M the two splitters.
        query += keyword + "xxxSAFE_SPLITTERxxx" + mode + "xxxSAFE_SPLITTERxxx" + "" + "xxxSAFE_SPLITTERxxx" + "" + "xxxSAFE_SPLITTERxxx";

        query += " All Tiers ";
        return query;
    }

    public void actionPerformed(ActionEvent event) {
        // some checks
        if (queryField.getText().length() == 0 || queryField.getText().equals("Error, empty query string")) {
            queryField.requestFocus();
            queryField.setText("Error, empty query string");
            queryField.setSelectionStart(0);
            queryField.setSelectionEnd(100);
            return;
        }
        // The mediator receives the query first; only then is the result panel, which holds the
        // same id, told to start updating.
        mediator.doQuery(encodeQuery(), queryId);
        resultPanel.startUpdating();
    }
}
