package mpi.annex.swingsearch;

/** implemented by SearchPanels which need to be updated after changes happen
*/
public interface SearchListener {

    /** called when the search has been stopped
     */
    public void queryStopped();

    /** called when the selected domain has been changed
     */
    public void domainChanged();

    /** loads in an old query string, e.g. from the query history.
     * Panels that have the query elements in separate input fields
     * use a splitter inside the same string to store the individual fields
     */
    public void setQuery(String encodedQuery);
}
