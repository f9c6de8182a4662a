/*
 * Builds a tabbed pane with a substring, a single-layer and a multiple-layer search panel, all
 * made with the same mediator and drawn in its background color, and opens on the substring tab.
 */
package mpi.annex.swingsearch;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class SearchPane extends JTabbedPane {

    private SearchMediator mediator;
    private SimpleSearchPanel simpleSearchPanel;
    private SingleLayerSearchPanel singleLayerSearchPanel;
    private MultipleLayerSearchPanel multipleLayerSearchPanel;
    private JPanel previousSelectedPanel;

    public SearchPane(SearchMediator mediator) {
        this.mediator = mediator;
        setBackground(mediator.getBackgroundColor());
        setBorder(BorderFactory.createLineBorder(mediator.getBackgroundColor(), 0));
        simpleSearchPanel = new SimpleSearchPanel(mediator);
        singleLayerSearchPanel = new SingleLayerSearchPanel(mediator);
        multipleLayerSearchPanel = new MultipleLayerSearchPanel(mediator);

        addTab("Substring Search", simpleSearchPanel);
        addTab("Single Layer Search", singleLayerSearchPanel);
        addTab("Multiple Layer Search", multipleLayerSearchPanel);
        setSelectedComponent(simpleSearchPanel);
        // Tracks the tab shown at start; the constructor only records the initial selection here.
        previousSelectedPanel = simpleSearchPanel;
        validate();
    }
}
