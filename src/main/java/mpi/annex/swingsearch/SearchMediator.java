package mpi.annex.swingsearch;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import mpi.annex.search.SearchStatistics;

/** interface for clients of the searchpanes
*/
public interface SearchMediator {

    /** Initialise the search mediator
     */
    public void init();

    /** return info about the available domains
     */
    public ArrayList getDomainInfo();

    /** return a JComponent which contains the actual search interface
     */
    public JComponent getSearchComponent();

    /** returns a string that should be used by the SearchPanels as a 
     * queryId in the calls to the mediator. 
     */
    public String createQuery();

    /** what are the possible search modes;
     * 1st place in the arraylist is the number of target modes, followed by
     * that number of modes
     * followed again by 1 + modes for the target case modes, and than
     * 1 + modes for the match modes
     */
    public ArrayList getSearchModes(String queryId);

    /** gets the current list of tier names
     *
     */
    public ArrayList getTierNames(String queryId);

    /** return the list of tier types used by the domain
     *
     */
    public ArrayList getTierTypes(String queryId);

    /** return the list of participants used by the domain
     *
     */
    public ArrayList getParticipants(String queryId);

    /** communicate a domain change. 
     */
    public void setQueryDomain(String queryId, String domain);

    /** register a domain panel
     */
    public void addDomainPanel(String domain, SearchDomainPanel panel);

    /** register a result panel
     */
    public void addResultPanel(String queryId, SearchResultPanel panel);

    /** start search
     */
    public void doQuery(String encodedQuery, String queryId);

    /** stop search
     */
    public void cancelQuery(String queryId);

    /** get search statistics
     */
    public SearchStatistics getSearchStatistics(String queryId);

    /** request for <max> hits starting at offset <start>
     */
    public List getHits(int start, int stop, int max, String queryId);

    /** same as above, but the hits are taken from the database
     */
    public ArrayList getHitsFromDatabase(int start, int stop, int max, String queryId);

    /** request list of frequencies
     */
    public ArrayList getFrequencyInfo(int start, int stop, String queryId);

    /** say to the gui that an annotation should be viewed in the viewer
     */
    public void showInViewer(Object item, String queryId);

    /** say to the gui that an annotation should be shown in the corpus structure viewer
     */
    public void showInCorpusStructure(Object item, String queryId);

    /** returns the background color the guis should have
     */
    public Color getBackgroundColor();

    /** checks if the files a domain is made of are still the same as when the
     * domain was created
     */
    public void checkForDomainErrors(String domain);

    /** check progress of domain initialization
     */
    public float getDomainInitializationProgress(String domain);

    /** check number annotations in a domain
     */
    public int getDomainSize(String domain);
    
    /** store a persistent datastring in the repository of the mediator
     */
    public void putPersistent(String key, String value);
    
    /** retrieve a persistent datastring from the repository of the mediator
     */
    public String getPersistent(String key);
    
    /** delete a persistent datastring from the repository of the mediator
     */
    public void deletePersistent(String key);

    /** store the matrix which shows which codes have been used in a domain
     */
    public void setMatrixUsage(boolean[][] usage, String queryId);


    /**  See setMatrixUsage()
     */
    public boolean[][] getMatrixUsage(String queryId);
}
