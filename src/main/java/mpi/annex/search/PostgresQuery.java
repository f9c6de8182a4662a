/*
 * Runs annotation searches against a PostgreSQL schema named "search" and turns the stored hits
 * into displayable results. doQuery resets the inherited statistics and builds the search layers.
 * A QueryExecutor then resolves the tiers in the requested node domain and runs one prepared
 * SELECT per tier, recording annotation id, hit number and file index in the first non-empty
 * layer's arrays for the first 100000 hits. getHits later reads those arrays by index, re-queries
 * each annotation and its tier, and gathers left and right context. The executor and callers
 * coordinate through the inherited keepExecuting and isExecuting flags, and every method opens and
 * closes its own JDBC connection.
 */
package mpi.annex.search;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

import mpi.annex.util.AnnexUtil;

import org.apache.log4j.Logger;

public class PostgresQuery extends SearchQuery {
	
	private static Logger logger = Logger.getLogger("ANNEX.PostgresQuery");
	
	/**
	 * Connection parameters passed to DriverManager.getConnection by every method that talks to
	 * the database.
	 */
	private String url;
	private String usr;
	private String pwd;
	
	/**
	 * Node ids given to the latest doQuery; null until doQuery runs, and read by the QueryExecutor
	 * constructor.
	 */
	private ArrayList domainNodeIds;
	/**
	 * Parallel lists filled by constructTierDomain: entry i holds a tier id, that tier's
	 * n_annotations and its node id, in node_id order.
	 */
	private ArrayList domainTiers;
	private ArrayList domainTiersSize;
	private ArrayList domainTiersNodeId;
	
	static {
		try {
			// Loaded once per class load; without the driver the JVM exits, because no method here
			// can work.
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			System.out.println("You need the PostgreSQL JDBC JAR in ClassPath");
			System.exit(1);
		}
	} // load the driver

	
	/**
	 * Only stores the credentials; no connection is opened until a query, a viewer lookup or
	 * getHits needs one.
	 */
	public PostgresQuery(String url, String usr, String pwd) {
		super();
		
		this.url = url;
		this.usr = usr;
		this.pwd = pwd;
		
		schemaName = "search";

		domainTiers = new ArrayList();
		domainTiersSize = new ArrayList();
		domainTiersNodeId = new ArrayList();
	}
	
	/**
	 * Order matters: the running query must be stopped before statistics and layers are reset, and
	 * createLayers must finish before the executor is built, since its constructor reads
	 * searchLayers and the first non-empty indices.
	 */
	public void doQuery(ArrayList nodeIds, String encodedQuery) {
		domainNodeIds = nodeIds; 

		// cancel any running query
		cancelQuery();

		// reset statistics
		statistics.reset();

		// reset frequency statistics
		clearFrequencyStatistics();

		// construct layer and pattern structures
		createLayers(encodedQuery);

		// start the query at last
		keepExecuting = true;
        // isExecuting is set before the thread starts so that a cancelQuery arriving at once still
        // waits for the run to end.
        isExecuting = true;
        // The QueryExecutor constructor runs on the calling thread, so opening the connection,
        // resolving the tier domain and preparing the statement happen before doQuery returns;
        // only run() executes in the background.
        new Thread(new QueryExecutor()).start();
	}


	/**
	 * Cooperative cancel: clears keepExecuting, which run() checks after every row and tier, then
	 * polls every 100 ms until run's finally block clears isExecuting. An interrupt ends the wait
	 * early, and the flag is forced false either way.
	 */
	public void cancelQuery() {
		if (isExecuting) {
			// signal to stop and wait a little
			keepExecuting = false;
			try {
			    while (isExecuting) Thread.sleep(100);
			} catch(InterruptedException ie) {}						
		}
	
		isExecuting = false;
	}

	

	
    /**
     * Holds the connection and the prepared per-tier statement for one query run. Only the first
     * non-empty pattern is sent to the database; for complex queries the remaining layers and
     * patterns are handled from each row via setTierDomainForLayers and investigateComplexPattern.
     */
    private class QueryExecutor implements Runnable {
        
        private Connection con;
        private String pattern;
        private boolean patternNOTMode;
        private Pattern regExpPattern;
        private String[] queryModes;
        private Statement statement;
        private PreparedStatement getHitsInTier;
        private ResultSet rs;
        private int fileIndex;
        private String previousNodeId;
        
        /**
         * On SQLException the connection is closed and getHitsInTier stays null, which makes run()
         * take its early-exit branch.
         */
        public QueryExecutor() {
			try {
		        con = DriverManager.getConnection(url, usr, pwd);
		        statement = con.createStatement();
		        previousNodeId = "";

				if (firstNonEmptyPatternIndex >= 0) {
			        pattern = searchLayers[firstNonEmptyLayerIndex].getPattern(firstNonEmptyPatternIndex);
			        patternNOTMode = searchLayers[firstNonEmptyLayerIndex].getPatternNOTMode(firstNonEmptyPatternIndex);
			        regExpPattern = searchLayers[firstNonEmptyLayerIndex].getRegExpPattern(firstNonEmptyPatternIndex);
			        queryModes = searchLayers[firstNonEmptyLayerIndex].getMode(firstNonEmptyPatternIndex);
				} else {
					logger.warn("QueryExecutor: All patterns empty");
				}
				
		        // if there are layers with queries, construct the tier domain from the first one
		        // if all layers are empty, then the query will immediately terminate...
				if (firstNonEmptyLayerIndex >= 0) {
			        constructTierDomain(domainNodeIds, searchLayers[firstNonEmptyLayerIndex].getTierConstraints());
				} else {
					// Cleared so that tiers left over from a previous query are not searched again
					// when every layer is empty.
					domainTiers.clear();
					domainTiersSize.clear();
					domainTiersNodeId.clear();
					logger.warn("QueryExecutor: All layers empty");
				}
		        
				
		        // The tier id parameter is bound once per domain tier in run(); the trailing AND
		        // is completed by the pattern part or by an always-false condition.
		        String queryString = "SELECT ann_id, annotation, begin_time, end_time, ann_position " +
		        					  "FROM " + schemaName + ".annotations " +
		        					  "WHERE ann_tier_id = ? " +
		        					  "AND ";
		        
		        if (pattern != null) {
			        queryString += createQueryPatternPart(pattern, queryModes, regExpPattern, patternNOTMode);
		        } else {
		        	logger.warn("QueryExecutor: Pattern empty");
		        	// An always-false condition keeps the statement valid while matching no rows.
		        	queryString += " 42 = 43";
		        }
		        
		        queryString += createGlobalTimeConstraintPart();
				
				// Runs after all parts are joined, so a regexp \b or \B anywhere in the text
				// becomes Postgres's \y or \Y word-boundary escape.
				queryString = convertRegexpPatternsForPostgres(queryString);
				logger.debug("query: " + queryString);

		        getHitsInTier = con.prepareStatement(queryString, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				
			} catch (SQLException e) {
				logger.debug("constructor query executor", e);
				try {if (con != null) con.close();} catch (SQLException ee) {logger.debug("closing connection", ee);}
			}

        }
        
        public void run() {

		    try {
			// Marking progress as 1 tells observers the query is finished; the finally block still
			// closes resources and clears isExecuting.
			if (pattern == null || getHitsInTier == null || firstNonEmptyLayerIndex < 0 || firstNonEmptyPatternIndex < 0) {
				logger.warn("Bad or empty query: " + (pattern==null? "null" : "") + " at " + firstNonEmptyPatternIndex + "/" + firstNonEmptyLayerIndex);
				statistics.progress = 1;
				return;
			}

		        for (int i = 0; i < domainTiers.size(); i++) {
		        	int tierId = ((Integer) domainTiers.get(i)).intValue();
		        	currentNodeId = (String) domainTiersNodeId.get(i);

		        	// domainTiers is ordered by node_id, so the other layers' tier domains are
		        	// rebuilt only when the node changes; tiers of nodes A, A, B trigger two
		        	// rebuilds, not three.
		        	if (!isSimpleQuery) {
						if (!currentNodeId.equals(previousNodeId)) {
							previousNodeId = currentNodeId;
							setTierDomainForLayers(true, statement);
						}
					}

	
		        	getHitsInTier.setInt(1, tierId);
			        rs = getHitsInTier.executeQuery();
			        
			        while (rs.next()) {
			        	int annId = rs.getInt(1);
			        	String annotation = rs.getString(2);
			        	
			        	if (isSimpleQuery) {
				        	// The duration filter is applied here on each row from end_time -
				        	// begin_time, not in the SQL.
				        	if (queryModes[0].equals(" Annotation")) {
			        			long beginTime = getValue(rs, 3);
			        			long endTime = getValue(rs, 4);
							    if (!isDurationInRange(endTime - beginTime)) continue;
			    	        	
			    	        	// update frequency statistics
			    	        	updateFrequencyStatistics(annotation, annId, fileIndex, firstNonEmptyLayerIndex, firstNonEmptyPatternIndex);
			    	        	
			    	        	// update result statistics
			    	        	statistics.nAnnotationsWithHit ++;
			    	        	
			    	        	// count the hits in the annotation; more than one only for substring or regexp patterns
			    	        	int nHitsInAnnotation = 1;
			    	        	// Only positive substring and regexp patterns can match more than
			    	        	// once per annotation, so only they pay for counting; each match j
			    	        	// is stored with hit number j + 1.
			    	        	if (patternNeedsFullStatistics) {
				    	        	nHitsInAnnotation = countHitsInAnnotation(annotation, queryModes, pattern, regExpPattern, patternNOTMode);
			    	        	}
			    	        	
		    	        		for (int j = 0; j < nHitsInAnnotation; j++) {
		        		        	// Hit arrays are indexed by nHits and filled only below
		        		        	// 100000, while nHits keeps counting, so statistics show the
		        		        	// full total but getHits can read back only the first 100000.
		        		        	if (statistics.nHits < 100000) {
		        		        		// hit parameters are stored for the first 100000 hits only
		            			        searchLayers[firstNonEmptyLayerIndex].getHitAnnIdsForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = annId;
		            			        searchLayers[firstNonEmptyLayerIndex].getHitNumberForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = j + 1;
		            			        searchLayers[firstNonEmptyLayerIndex].getHitFileIds()[statistics.nHits] = fileIndex;
		        		        	}
		    	        			// update result statistics
		    	        			statistics.nHits ++;
		    	        		}
		
				        	} else {
				        		// The longest non-wildcard part is the token the database matched,
				        		// so the n-gram extends that many positions to its left and the
				        		// rest to its right; a 4-token pattern with that part at position
				        		// 1 gives left 1 and right 4 - 1 - 1 = 2.
				        		if (queryModes[0].equals(" N-gram over annotations")) {
				        			nGramSizeLeftFromHit = getLongestNonWildcardPartPosition(pattern);
				        			nGramSizeRightFromHit = getNGramLength(pattern) - nGramSizeLeftFromHit - 1;
				        		}
			    	        	
				        		String[] nGrams = constructNGrams(annId, statement, schemaName, pattern, queryModes);
			    	            
			    	            if (nGrams != null) {	
									// Frequency statistics are updated once per annotation.
									// nAnnotationsWithHit counts every matching n-gram in
									// over-annotations mode but only the first match per
									// annotation otherwise; hitNumber numbers the matches within
									// this annotation from 1.
									boolean frequencyStatisticsUpdated = false;
									boolean firstNAnnotationsUpdate = true;
									int hitNumber = 1;
			    	            	for (int j = 0; j < nGrams.length; j++) {
			    	            		String nGram = nGrams[j];
			    	            		
			    	            		// check if n-gram hit the pattern. most n-grams don't
			    	            		if (isNGramMatch(nGram, pattern, queryModes)) {
				    	    	        	
				    	    	        	// update frequency statistics (only once!)
				    	    	        	if (!frequencyStatisticsUpdated) {
												// The splitter marker joins n-gram pieces; it is
												// turned back into spaces before the n-gram is
												// counted.
												nGram = nGram.replace("xxxSAFE_SPLITTERxxx", " ");
				    	    	        		updateFrequencyStatistics(nGram, annId, fileIndex, firstNonEmptyLayerIndex, firstNonEmptyPatternIndex);
				    	    	        		frequencyStatisticsUpdated = true;
				    	    	        	}

											if (queryModes[0].equals(" N-gram over annotations") || firstNAnnotationsUpdate) {
												statistics.nAnnotationsWithHit ++;
												firstNAnnotationsUpdate = false;
											}
				    	    	        	
				    	    	        	// hit parameters are stored for the first 100000 hits only
			            				    if (statistics.nHits < 100000) {
		                			        	searchLayers[firstNonEmptyLayerIndex].getHitAnnIdsForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = annId;
		                			        	searchLayers[firstNonEmptyLayerIndex].getHitNumberForPattern(firstNonEmptyPatternIndex)[statistics.nHits] = hitNumber ++;
		                			        	searchLayers[firstNonEmptyLayerIndex].getHitFileIds()[statistics.nHits] = fileIndex;
		                			        }
			            				    	
			            				    // update result statistics
		            			        	statistics.nHits ++;
			    	            		}
			    	            	}
			    	            }
				        	}
			        	} else {
			        		// In complex mode the row only fixes where the first pattern hit,
			        		// recording annotation, tier, times and position;
			        		// investigateComplexPattern then checks the remaining patterns from
			        		// that anchor over the same connection.
			        		clearHitData(fileIndex);
						    globalHitAnnId[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = annId;
						    globalHitTierId[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = tierId;

						    globalHitBeginTime[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = getValue(rs, 3);
						    globalHitEndTime[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = getValue(rs, 4);
						    globalHitPosition[firstNonEmptyLayerIndex][firstNonEmptyPatternIndex] = rs.getInt(5);
						    
						    investigateComplexPattern(firstNonEmptyLayerIndex, firstNonEmptyPatternIndex, con);
			        	} // from else simple query 

				        // did we have to cancel the query??
				        if (!keepExecuting) break;
			            } // from while resultset
			        if (!keepExecuting) break;

			        // update result statistics
			        statistics.nAnnotationsSearched += ((Integer) domainTiersSize.get(i)).intValue();
			        
			        // Progress is the fraction of tiers finished before this one; with 4 tiers it
			        // reads 0, 0.25, 0.5 and then 1 on the last.
			        if (i == domainTiers.size() - 1) statistics.progress = 1;
			        else statistics.progress = (float) i / (float) domainTiers.size();
			        if (!keepExecuting) break;
		        } // from for tiers
		        // Also reached after a cancel break, so a cancelled query always reports progress
		        // 1.
		        statistics.progress = 1;
		        
		    } catch(SQLException e) {
		    	logger.warn("exception during query execution", e);
		    	statistics.progress = 1;
		    } finally {
				try {
					// isExecuting is cleared only after cleanup, which is what releases the
					// waiting loop in cancelQuery.
					if (con != null) con.close();
					if (getHitsInTier != null) getHitsInTier.close();
                } catch (SQLException e2) {logger.debug("exception during finally part of query execution", e2);}
			    isExecuting = false;
		    }	    		
        } 
	} 
	
	
	/**
	 * Builds the annotation condition from the mode strings, which carry a leading space. Positive
	 * substring and regexp matches set patternNeedsFullStatistics; an unknown mode yields an
	 * always-false condition. Example: case-sensitive substring 50% becomes annotation LIKE
	 * E'%50±%%' ESCAPE '±'.
	 */
	protected String createQueryPatternPart(String pattern, String[] queryModes, Pattern regexpPattern, boolean patternNOTMode) {
		String queryPart = "";
		int len = pattern.length();
		
		patternNeedsFullStatistics = false;
	
		if (queryModes[0].equals(" Annotation")) {
		    if (queryModes[1].equals(" case sensitive")) {
		        if (queryModes[2].equals(" exact match")) {
			    	// Exact case-sensitive matching uses = rather than LIKE, so % and _ in the
			    	// pattern need no escaping, only quoting.
			    	if (patternNOTMode) queryPart = "annotation != E'" + quote(pattern) + "'";
			    	else queryPart = "annotation = E'" + quote(pattern) + "'";
		    	}
		    	else if (queryModes[2].equals(" substring match")) {
			    	if (patternNOTMode) queryPart = "annotation NOT LIKE E'%" + escape(pattern) + "%' ESCAPE '±'"; 
			    	else {
			    		queryPart = "annotation LIKE E'%" + escape(pattern) + "%' ESCAPE '±'";
			    		patternNeedsFullStatistics = true;
			    	}
		    	} 
		        else if (queryModes[2].equals(" regular expression")) {
		        	if (patternNOTMode) queryPart = "annotation !~ E'" + escapeRegExp(pattern) + "'";
		        	else {
		        		queryPart = "annotation ~ E'" + escapeRegExp(pattern) + "'";
		        		patternNeedsFullStatistics = true;
		        	}
		        } // case sensitive
		        else {
		        	logger.warn("Mode is neither EXACT nor SUBSTRING nor REGEXP for ANNOTATIONS/CASE but: " + queryModes[1]);
		        	queryPart = "42 = 43";
		        }
		    } 
		    else { // case insensitive
		        if (queryModes[2].equals(" exact match")) {
			    	// ILIKE without surrounding % gives a case-insensitive exact match; escape
			    	// keeps any % or _ in the pattern literal.
			    	if (patternNOTMode) queryPart = "annotation NOT ILIKE E'" + escape(pattern) + "' ESCAPE '±'";
			    	else queryPart = "annotation ILIKE E'" + escape(pattern) + "' ESCAPE '±'";
		        } 
		        else if (queryModes[2].equals(" substring match")) {
			    	if (patternNOTMode) queryPart = "annotation NOT ILIKE E'%" + escape(pattern) + "%' ESCAPE '±'";
			    	else {
			    		queryPart = "annotation ILIKE E'%" + escape(pattern) + "%' ESCAPE '±'";
			    		patternNeedsFullStatistics = true;
			    	}
		    	} 
		        else if (queryModes[2].equals(" regular expression")) {
		        	if (patternNOTMode) queryPart = "annotation !~* E'" + escapeRegExp(pattern) + "'";
		        	else {
		        		queryPart = "annotation ~* E'" + escapeRegExp(pattern) + "'";
		        		patternNeedsFullStatistics = true;
		        	}
		        } // case insensitive
		        else {
		        	logger.warn("Mode is neither EXACT nor SUBSTRING nor REGEXP for ANNOTATIONS/NOCASE but: " + queryModes[1]);
		        	queryPart = "42 = 43";
		        }
		    }
		} // is annotation
		else if (queryModes[0].equals(" N-gram over annotations") || queryModes[0].equals(" N-gram within annotation")) {
			// Only the longest non-wildcard part is sent to the database as a prefilter; whole
			// n-grams are checked against the full pattern in run() with isNGramMatch.
			String nGramPart = getLongestNonWildcardPart(pattern);

			if (queryModes[2].equals(" regular expression")) {

				if (queryModes[0].equals(" N-gram within annotation")) {
					// Within an annotation the part is searched inside the whole annotation text,
					// where ^ and $ would bind to the annotation's start and end, so they are
					// stripped.
					if (nGramPart.startsWith("^")) nGramPart = nGramPart.substring(1);
					if (nGramPart.endsWith("$")) nGramPart = nGramPart.substring(0, nGramPart.length() - 1);
				}

				if (queryModes[1].equals(" case sensitive")) {
					if (patternNOTMode) queryPart = "annotation !~ E'" + escapeRegExp(nGramPart) + "'";
					else { 
						queryPart = "annotation ~ E'" + escapeRegExp(nGramPart) + "'";
						patternNeedsFullStatistics = true;
					}
				}
				else {
					if (patternNOTMode) queryPart = "annotation !~* E'" + escapeRegExp(nGramPart) + "'";
					else {
						queryPart = "annotation ~* E'" + escapeRegExp(nGramPart) + "'";
						patternNeedsFullStatistics = true;
					}
				}

			} else {
				if (queryModes[1].equals(" case sensitive")) {
					if (patternNOTMode) queryPart = "annotation NOT LIKE E'%" + escape(nGramPart) + "%' ESCAPE '±'";
					else {
						queryPart = "annotation LIKE E'%" + escape(nGramPart) + "%' ESCAPE '±'";
						patternNeedsFullStatistics = true;
					}
				} else {
					if (patternNOTMode) queryPart = "annotation NOT ILIKE E'%" + escape(nGramPart) + "%' ESCAPE '±'";
					else {
						queryPart = "annotation ILIKE E'%" + escape(nGramPart) + "%' ESCAPE '±'";
						patternNeedsFullStatistics = true;
					}
				}
			}
		} // is n-gram   
		else {
			logger.warn("Mode is neither ANNOTATIONS nor N_GRAMS_WITHIN_ANNOTATIONS nor N_GRAMS_OVER_ANNOTATIONS but: " + queryModes[0] + " (" + queryModes[1] + "/" + queryModes[2] + ")");
			queryPart = "42 = 43";
		}        
		return queryPart;
	}

	

	/**
	 * Selects every tier passing the OR-ed constraints, ordered by node_id, and keeps those whose
	 * node is in nodeIds. " All Tiers " disables filtering, and unrecognised constraints are
	 * skipped. Example: Tier Name: A and Participant: B give WHERE ( tier_name = E'A' OR
	 * participant = E'B' ).
	 */
	private void constructTierDomain(ArrayList nodeIds, ArrayList tierConstraints) {
	    Connection con = null;
	
	    // query to find out which tier ids are in the set domain
	    try {
		    con = DriverManager.getConnection(url, usr, pwd);
		    Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	        
		    // Cleared before querying, so on SQLException the lists stay empty or hold only the
		    // rows read before the failure.
		    domainTiers.clear();
			domainTiersSize.clear();
			domainTiersNodeId.clear();
			
			// set of domain node ids for fast lookup
			HashSet domainNodeIds = new HashSet(nodeIds);
			
			String tierConstraintPart = "";
			if (!tierConstraints.contains(" All Tiers ")) {
				for (int i = 0; i < tierConstraints.size(); i++) {
					String constraint = (String) tierConstraints.get(i);
					if (constraint.startsWith(" Tier Name: ")) {
						tierConstraintPart += " tier_name = E'" + quote(constraint.substring(" Tier Name: ".length())) + "' OR";
					} else if (constraint.startsWith(" Tier Type: ")) {
						tierConstraintPart += " tier_type = E'" + quote(constraint.substring(" Tier Type: ".length())) + "' OR";
					} else if (constraint.startsWith(" Participant: ")) {
						tierConstraintPart += " participant = E'" + quote(constraint.substring(" Participant: ".length())) + "' OR";
					}
				}
				if (tierConstraintPart.length() > 0) {
					// Drops the trailing "OR" (two characters) left by the loop; if no constraint
					// was recognised, no WHERE clause is added.
					tierConstraintPart = tierConstraintPart.substring(0, tierConstraintPart.length() - 2);
					tierConstraintPart = " WHERE ( " + tierConstraintPart + ")";
				}
			}

			String tierQuery = "SELECT node_id, tier_id, n_annotations FROM " + schemaName + ".tiers " + tierConstraintPart + " ORDER BY node_id";
		    ResultSet rs = st.executeQuery(tierQuery);
	        
	        // make a list of domain tier ids and sizes that we need to query
	        while (rs.next()) {
		        String nodeId = rs.getString(1);
		        if (domainNodeIds.contains(nodeId)) {
				    domainTiers.add(new Integer(rs.getInt(2)));
				    domainTiersSize.add(new Integer(rs.getInt(3)));
				    domainTiersNodeId.add(nodeId);
		        }
	        }
	        logger.debug("#tiers in domain: " + domainTiers.size());
	        
	        rs.close();
	    } catch(SQLException e) {
	    	logger.debug("setDomain: SQLException: " + e, e);
	    } finally {
	        try {if (con != null) con.close();} catch (SQLException e2) {logger.debug("setDomain, close connection", e2);}
	    }
	
	}

	
	
    /**
     * @param annId the annotation id
     * @param fileId the file id
     * 
     * @return A List with node id and tier name as String and 
     * begin time and end time as a Long 
     */
    public ArrayList getViewerParametersFor(int annId, int fileId) {
    	// Two lookups: the annotation's times and tier id, then that tier's name and node. On
    	// SQLException the list is returned empty or partly filled, and callers get node id, tier
    	// name, begin time and end time in that order.
    	ArrayList parameters = new ArrayList();
    	Connection con = null;
    	
    	try {
		    con = DriverManager.getConnection(url, usr, pwd);
		    Statement statement = con.createStatement();
	        ResultSet rs = statement.executeQuery("SELECT begin_time, end_time, ann_tier_id FROM " +  schemaName + ".annotations WHERE ann_id = " + annId);
	        rs.next();
	        Long beginTime = new Long(getValue(rs, 1));
	        Long endTime = new Long(getValue(rs, 2));
	        int tierId = rs.getInt(3);
	        
	        rs = statement.executeQuery("SELECT tier_name, node_id FROM " +  schemaName + ".tiers WHERE tier_id = " + tierId);
	        rs.next();
	        String tierName = rs.getString(1);
	        String nodeId = rs.getString(2);
	        
	        parameters.add(nodeId);
	        parameters.add(tierName);
	        parameters.add(beginTime);
	        parameters.add(endTime);
		} catch (SQLException e) {
			logger.warn("getViewerParametersFor: SQLException: " + e, e);
		} finally {
			try {if (con != null) con.close();} catch (SQLException e2) {}
		}

        return parameters;
    }
	
	
	/**
     * 
	 * @param fromIndex
	 * @param toIndex
	 * @param contextSize
	 * @return a List with SearchHit objects 
	 */
	public ArrayList getHits(int fromIndex, int toIndex, int contextSize) {
		ArrayList hitList = new ArrayList();

		Connection con = null;
			
		// if there is an empty query and only patterns, then this might evaluate to false. no results.
		if (firstNonEmptyLayerIndex < 0 || firstNonEmptyLayerIndex >= nLayers || firstNonEmptyPatternIndex < 0 || firstNonEmptyPatternIndex >= nPatternsPerLayer) {
			logger.warn("Empty query? no results. FirstNonEmpty: " + firstNonEmptyPatternIndex + "/" + firstNonEmptyLayerIndex + " Matrix: " + nPatternsPerLayer + "*" + nLayers);
			return hitList;
		}
		
	    try {
		    con = DriverManager.getConnection(url, usr, pwd);
		    Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	        ArrayList beginTimes = new ArrayList();
		
			// For complex queries, holds for hit i the annotation id each layer and pattern
			// recorded; -1 marks a pattern without a hit array.
			int[][] hitAnnIds = new int[nLayers][nPatternsPerLayer];

			int[] savedHitAnnId = searchLayers[firstNonEmptyLayerIndex].getHitAnnIdsForPattern(firstNonEmptyPatternIndex);
			int[] savedHitNumber = searchLayers[firstNonEmptyLayerIndex].getHitNumberForPattern(firstNonEmptyPatternIndex);
			
		    // Reads at most min(toIndex, nHits, 100000) - fromIndex hits, because only the first
		    // 100000 hit positions were stored.
		    for (int i = fromIndex; i < toIndex && i < statistics.nHits && i < 100000; i++) {
		    	
	    	    SearchHit hit = new SearchHit();
		    	
	        	int annId = savedHitAnnId[i];
	
		        ResultSet rs = st.executeQuery("SELECT ann_position, annotation, begin_time, end_time, ann_tier_id, aligned FROM " + 
		        						schemaName + ".annotations WHERE ann_id = " + annId);
		        rs.next();
		        
		        hit.positionInTier = rs.getInt(1);
	
		        if (isSimpleQuery) {
			        hit.annotation = rs.getString(2);
					hit.beginTime = getValue(rs, 3);
					hit.endTime = getValue(rs, 4);
		        } else {
					for (int layer = 0; layer < nLayers; layer++)
					    for (int pattern = 0; pattern < nPatternsPerLayer; pattern++) {
					    	int[] annIds = searchLayers[layer].getHitAnnIdsForPattern(pattern);
					    	if (annIds != null) hitAnnIds[layer][pattern] = annIds[i];
					    	else hitAnnIds[layer][pattern] = -1;
		        	}
	        	
					// open new statements
					Statement st2 = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				
					// The complex hit string and its time span come from all layers' annotations,
					// not from the single row read above.
					ComplexHitData hitData = constructComplexHitResultString(null, st2, hitAnnIds, true);
					hit.annotation = hitData.hitString;
					hit.beginTime = hitData.beginTime;
					hit.endTime = hitData.endTime;
		        }
		        
		        int ann_tier_id = rs.getInt(5);
	
	            hit.aligned = rs.getBoolean(6);
	    	
		        rs = st.executeQuery("SELECT node_id, tier_name, tier_type, participant, n_annotations FROM " + schemaName + ".tiers WHERE tier_id = " + ann_tier_id);
		        rs.next();
	
		        hit.transcriptionNodeId = rs.getString(1);
		        hit.transcriptionName = AnnexUtil.getNamePathFor(hit.transcriptionNodeId);
		        hit.tierName = rs.getString(2);
		        if (isSimpleQuery) hit.tierType = rs.getString(3);
		        else hit.tierType = "xxxCOMPLEX_QUERY_INDICATORxxx";
		        hit.participant = rs.getString(4);
	
		        hit.hitNumberInAnnotation = savedHitNumber[i];
		        
				String pattern = searchLayers[firstNonEmptyLayerIndex].getPattern(firstNonEmptyPatternIndex);
				boolean patternNOTMode = searchLayers[firstNonEmptyLayerIndex].getPatternNOTMode(firstNonEmptyPatternIndex);
				Pattern regExpPattern = searchLayers[firstNonEmptyLayerIndex].getRegExpPattern(firstNonEmptyPatternIndex);
		        String[] queryModes = searchLayers[firstNonEmptyLayerIndex].getMode(firstNonEmptyPatternIndex);
		        
		        // calculate hitPositionInAnnotation
		        hit.hitPositionInAnnotation = getHitPosition(hit.annotation, hit.hitNumberInAnnotation, queryModes, pattern, regExpPattern, patternNOTMode);
		        
		        // calculate hitLength
		        hit.hitLength = getHitLength(hit.annotation, hit.hitNumberInAnnotation, queryModes, pattern, regExpPattern, patternNOTMode);
		        
	            
	            // n-gram stuff 
	            if (queryModes[0].equals(" N-gram over annotations")) {
	            	// Fetches nGramSizeLeftFromHit extra annotations to the left, nearest first
	            	// because of DESC. Example: left 1 and context 2 fetch p-1, p-2 and p-3; p-1
	            	// is prepended to the hit and its begin time taken, leaving p-2 and p-3 as
	            	// context.
	            	int leftContextSize = contextSize + nGramSizeLeftFromHit;
	            	rs = st.executeQuery(
				   			 "SELECT annotation, ann_position, begin_time FROM " + schemaName + ".annotations " + 
				   			 "WHERE ann_tier_id = " + ann_tier_id + 
				   			 " AND ann_position < " + hit.positionInTier + 
				   			 " AND ann_position >= " + (hit.positionInTier - (leftContextSize)) +
				   			 " ORDER BY ann_position DESC");
	            
				    // hits on left side, we need all(?) pieces(!) for the hit
				    beginTimes.clear();
		        	while (rs.next()) {
			       		hit.leftContext.add(rs.getString(1));
			       		beginTimes.add(new Long(getValue(rs, 3)));
		        	}
				    
		        	// now connect the last retrieved leftContext annotations to the hit
		        	// and remove them from the leftContext again 
		        	for (int j = 0; j < nGramSizeLeftFromHit; j++) {
		        		if (hit.leftContext.size() > 0) {
				            String part = (String) hit.leftContext.get(0);
				            hit.annotation = part + " " + hit.annotation;
				            hit.beginTime = ((Long) beginTimes.get(0)).longValue();
				            
				            hit.leftContext.remove(0);
				            beginTimes.remove(0);
		        		}
		        	}		
		        	
		        	// now continue with right part of the hit
	            	int rightContextSize = contextSize + nGramSizeRightFromHit;
	            	rs = st.executeQuery(
		   			 "SELECT annotation, ann_position, end_time FROM " + schemaName + ".annotations " + 
		   			 "WHERE ann_tier_id = " + ann_tier_id + 
		   			 " AND ann_position > " + hit.positionInTier + 
		   			 " AND ann_position <= " + (hit.positionInTier + (rightContextSize)) +
		   			 " ORDER BY ann_position");
	            
				    // hits on right side, we need all(?) pieces(!) for the hit
		        	int n = 0;
		        	while (rs.next()) {
		        		// The first nGramSizeRightFromHit annotations to the right extend the hit
		        		// and its end time; the rest become right context.
		        		if (n < nGramSizeRightFromHit) {
				            String part = rs.getString(1);
				            hit.annotation += " " + part;
				            hit.endTime = getValue(rs, 3);
		        		} else hit.rightContext.add(rs.getString(1));
		        		n++;
				    }
		        	
		        	// reset hit position in annotation, because the hit probably already exists, but now with the context attached
		        	hit.hitPositionInAnnotation = 0;
		        	hit.hitLength = hit.annotation.length();
				    
				    // reset position to the real hit position
		        	hit.positionInTier -= nGramSizeLeftFromHit;
		            hit.positionInTier++;
	            }
	            else {	        
	            	// all other cases except n-grams are handled here
	            	
			        rs = st.executeQuery(
		   			 "SELECT annotation, ann_position FROM " + schemaName + ".annotations " + 
		   			 "WHERE ann_tier_id = " + ann_tier_id + 
		   			 " AND ann_position < " + hit.positionInTier + 
		   			 " AND ann_position >= " + (hit.positionInTier - contextSize) +
		   			 " ORDER BY ann_position DESC");
			        // Ordered DESC, so left context runs from the nearest annotation outward.
			        while (rs.next()) {
			        	hit.leftContext.add(rs.getString(1));
			        }
			        
			        rs = st.executeQuery(
		   			 "SELECT annotation, ann_position FROM " + schemaName + ".annotations " + 
		   			 "WHERE ann_tier_id = " + ann_tier_id + 
		   			 " AND ann_position > " + hit.positionInTier + 
		   			 " AND ann_position <= " + (hit.positionInTier + (contextSize)) +
		   			 " ORDER BY ann_position");
				    while (rs.next()) {
				        hit.rightContext.add(rs.getString(1));
				    }
	            	
	            	hit.positionInTier++;
	            }
	            
			    hitList.add(hit);
	        }
	    } catch(SQLException e) {
	    	logger.warn("getHits: SQLException: " + e, e);
	    } finally {
	        try {if (con != null) con.close();} catch (SQLException e2) {}
	    }

		return hitList;
	}
	
	
	// for an E'...' string literal
	private String escape(String string) {
		// Prepares text for a LIKE pattern in an E'...' literal with ± as escape character. ± is
		// doubled before any ± prefixes are added, otherwise the new escapes would be doubled too.
		// Example: a_b%c becomes a±_b±%c, and a backslash becomes two.
		String s = string.replace("\\", "\\\\").replaceAll("±", "±±");
		s = s.replaceAll("%", "±%");
		s = s.replace("'", "''");
		s = s.replaceAll("\"", "±\"");
		return s.replaceAll("_", "±_");
	}

	// for an E'...' string literal
	private String escapeRegExp(String regexp) {
		// The regex "\\\\" matches one backslash and the replacement writes two, so \d becomes \\d
		// in the literal and reaches the regex engine as \d again.
		return regexp.replaceAll("\\\\", "\\\\\\\\").replace("'", "''");
	}

	// doubles backslashes and single quotes for use inside an E'...' string literal
	private String quote(String string) {
		return escapeRegExp(string);
	}
	
	// converts regexp word boundaries in a query string for Postgres
	protected String convertRegexpPatternsIfNeeded(String queryString) {	
		// Exposes the word-boundary conversion as an overridable hook that delegates to the
		// Postgres variant.
		return convertRegexpPatternsForPostgres(queryString);
	} 
	
	
	
	
	/**
	 * "\\byyy.*" to "\\yyyy.*"
	 * "\\Byyy.*" to "\\Yyyy.*"
	 * 
	 * @param queryString the query string
	 * @return the converted query string
	 */
	private String convertRegexpPatternsForPostgres(String queryString) {
		// After escapeRegExp, a regexp \b appears as two backslashes followed by b, so that
		// sequence is what is rewritten. The replacement has the same length, so index i stays
		// valid; E'\\bcat' becomes E'\\ycat'.
		for (int i = 2; i < queryString.length(); i++) {
			if (queryString.charAt(i) == 'b' && queryString.charAt(i - 1) == '\\' && queryString.charAt(i - 2) == '\\') {
				queryString = queryString.substring(0, i) + "y" + queryString.substring(i + 1);
			}
			if (queryString.charAt(i) == 'B' && queryString.charAt(i - 1) == '\\' && queryString.charAt(i - 2) == '\\') {
				queryString = queryString.substring(0, i) + "Y" + queryString.substring(i + 1);
			}
		}
		return queryString;
	} 
	

}
