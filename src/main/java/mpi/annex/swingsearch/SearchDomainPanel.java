/*
 * Shows a combo box of the mediator's domains and makes the selected one the query's domain,
 * including the first item at construction, because the combo fires no event for its initial
 * selection. Each change registers the panel with the mediator and restarts a timer that polls the
 * domain's initialization progress into a bar. When progress reaches 1, the timer stops, the
 * mediator checks the domain for errors, the size label is filled and the listener is told through
 * domainChanged. Ticks read only the domain field, so choosing again while a domain is still
 * initializing makes the same polling follow the new choice.
 */
package mpi.annex.swingsearch;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import mpi.annex.search.Constants;

/**
 * Lets the user choose the domain of a query among the mediator's domains. The domain shown
 * first is taken at once. After each choice the panel follows the domain's initialization and,
 * once it is complete, tells its listener that the domain has changed.
 */
public class SearchDomainPanel extends JPanel implements ActionListener, ItemListener {

	private SearchMediator mediator;
	private String queryId;
	private SearchListener listener;
	private String domain;
	private JComboBox domainChooser;
	private JProgressBar progressBar;
	private JLabel sizeLabel;
	private Timer progressTimer;

	public SearchDomainPanel(SearchMediator mediator, String queryId, SearchListener listener) {
		this.mediator = mediator;
		this.queryId = queryId;
		this.listener = listener;
		Color backgroundColor = mediator.getBackgroundColor();
		setBackground(backgroundColor);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(Box.createHorizontalStrut(5));
		JLabel domainLabel = new JLabel("Domain:");
		domainLabel.setFont(Constants.bigBoldFont);
		add(domainLabel);
		add(Box.createHorizontalStrut(10));
		// each element of the domain info is a domain name
		domainChooser = new JComboBox(mediator.getDomainInfo().toArray());
		// Only where os.name contains MAC, ignoring case, does the combo take the panel's
		// background.
		if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
			domainChooser.setBackground(backgroundColor);
		}
		domainChooser.addItemListener(this);
		add(domainChooser);
		add(Box.createHorizontalStrut(10));
		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		add(progressBar);
		add(Box.createHorizontalStrut(10));
		sizeLabel = new JLabel("");
		sizeLabel.setFont(Constants.normalFont);
		add(sizeLabel);
		add(Box.createHorizontalStrut(30));
		// Ticks on the event thread, so the listener fills its combos there, after its
		// constructor when that runs on the event thread too.
		progressTimer = new Timer(200, this);
		// With no initial delay the first poll comes as soon as restart is called, so a domain
		// that is already initialized completes on the first tick.
		progressTimer.setInitialDelay(0);
		if (domainChooser.getItemCount() > 0) {
			changeDomain((String) domainChooser.getSelectedItem());
		}
	}

	private void changeDomain(String newDomain) {
		domain = newDomain;
		mediator.setQueryDomain(queryId, domain);
		mediator.addDomainPanel(domain, this);
		progressBar.setValue(0);
		sizeLabel.setText("");
		// restart begins a fresh cycle even when the timer is still running for the previous
		// domain.
		progressTimer.restart();
	}

	/** a tick of the progress timer
	 */
	public void actionPerformed(ActionEvent e) {
		float progress = mediator.getDomainInitializationProgress(domain);
		// Progress 0.37 shows as 37; the cast truncates, so the bar reaches 100 only at 1 or more.
		progressBar.setValue((int) (100 * progress));
		if (progress >= 1) {
			progressTimer.stop();
			mediator.checkForDomainErrors(domain);
			sizeLabel.setText(mediator.getDomainSize(domain) + " annotations");
			listener.domainChanged();
		}
	}

	public void itemStateChanged(ItemEvent e) {
		// The combo also fires DESELECTED for the old item, and ignoring it keeps each choice to
		// one changeDomain call.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			changeDomain((String) e.getItem());
		}
	}
}
