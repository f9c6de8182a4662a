/*
 * Reads a list of EAF files on a background thread to collect sorted, distinct tier names, tier
 * types and participants. Separately, ingest writes one transcription's tiers and annotations into
 * the schema's tiers and annotations tables. setDomain stores the file list and starts run;
 * callers poll getDomainInitializationProgress until it reaches 1 before reading the collected
 * lists. An instance can instead be pointed at another one, whose finished results it waits for
 * and copies. ingest first clears both tables, so they only hold the transcription ingested last.
 */
package mpi.annex.search;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import mpi.annex.data.AnnexAnnotation;
import mpi.annex.data.AnnexParser;
import mpi.annex.data.AnnexTier;
import mpi.annex.data.AnnexTranscription;

import org.apache.log4j.Logger;

/**
 * Ingests EAF files into HSQLDB.
 *
 */
public class SearchHSQLDB implements Runnable {
	private static Logger _logger = Logger.getLogger(SearchHSQLDB.class.getName());


	// The name of the schema that has to have been set up (DDL)
	private String schemaName;

	/**
	 * Set only by the copying form of setDomain; run waits on this instance, copies its results
	 * and then clears the field.
	 */
	private SearchHSQLDB cloneIngester;	

	private ArrayList eafFiles;

	/**
	 * Files that exist but do not parse as a valid transcription; run replaces this list and
	 * removes its entries from eafFiles.
	 */
	private ArrayList problemFiles = new ArrayList();

	private ArrayList tierNames;
	private ArrayList tierTypes;
	private ArrayList participants;

	/**
	 * Volatile because run writes it on its own thread while callers poll it; it rises from 0, and
	 * the lists are ready once it is 1.
	 */
	private volatile float domainInitializationProgress;

	public SearchHSQLDB(String dbSchemaName) {
		schemaName = dbSchemaName;
	}

	/**
	 * Counts gathered in ingest's first pass, before any insert; ingestCounting passes on only
	 * nAnnotations.
	 */
	private class FileStats {
		public int nTiers;
		public long nAnnotations;
		public long annotationsSize;
	}

	/**
	 * Returns the annotation count even when ingest has logged an SQL or runtime error partway,
	 * since ingest returns its stats in every case.
	 */
	public long ingestCounting(AnnexTranscription transcription, Connection con) {
		return ingest(transcription, con).nAnnotations;		
	}

	/**
	 *
	 * @param transcription the <code>AnnexTranscription</code> to ingest.
	 */
	private FileStats ingest(AnnexTranscription transcription, Connection con) {
		// Returned as filled so far when an exception is caught, for example all zero when a
		// DELETE fails.
		FileStats stats = new FileStats();
		Statement st = null;

		try {
			st = con.createStatement();
			st.executeUpdate("DELETE FROM " + schemaName + ".tiers");
			st.executeUpdate("DELETE FROM " + schemaName + ".annotations");

			// Maps each tier and annotation object to its row id; tiers and annotations are
			// numbered from 0 separately, so both kinds can share an id value under different
			// keys.
			HashMap ids = new HashMap();
			int nTiers = transcription.getTiers().size();

			// The first pass assigns every id before any insert, because a tier's parent or an
			// annotation's reference may come later in the order and its id must already be known.
			int tierId = 0;
			int annotationId = 0;
			stats.nTiers = nTiers;

			// all objects must get an identifier, so the relations between these objects can be saved (if possible)
			for (int i = 0; i < nTiers; i++) {
				final AnnexTier tier = (AnnexTier) transcription.getTiers().get(i);
				ids.put(tier, new Integer(tierId++));
				int nAnnotations = tier.annotations.size();
				stats.nAnnotations += nAnnotations;
				for (int j = 0; j < nAnnotations; j++) {
					final AnnexAnnotation annotation = (AnnexAnnotation) tier.annotations.get(j);
					ids.put(annotation, new Integer(annotationId++));
					stats.annotationsSize += annotation.value.length();
				}
			}
			PreparedStatement stAnnotation = con.prepareStatement(
					"INSERT INTO " + schemaName +
					".annotations VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
			PreparedStatement stTier = con.prepareStatement(
					"INSERT INTO " + schemaName +
					".tiers VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)");

			// Counters restart at 0 so the second pass hands out the same ids, in the same order,
			// that the first pass stored in ids.
			tierId = 0;
			annotationId = 0;
			for (int i = 0; i < nTiers; i++) {
				final AnnexTier tier = (AnnexTier) transcription.getTiers().get(i);
				// -1 is written to the parent column when the tier has no parent.
				int ref_tier_id = -1;

				if (tier.parentTier != null) {
					// The parent must be one of this transcription's tiers; otherwise get returns
					// null and the unboxing throws, which is caught below as a RuntimeException.
					ref_tier_id = ((Integer) ids.get(tier.parentTier)).intValue();
				}
				int nAnnotations = tier.annotations.size();

				stTier.setInt(1, tierId);
				stTier.setString(2, tier.name);
				stTier.setString(3, tier.type);
				stTier.setString(4, tier.defaultLocale);
				stTier.setString(5, tier.participant);
				stTier.setInt(6, nAnnotations);
				stTier.setInt(7, ref_tier_id);
				stTier.setInt(8, transcription.getType());
				stTier.setString(9, transcription.getNodeId());

				stTier.executeUpdate();

				for (int j = 0; j < nAnnotations; j++) {
					final AnnexAnnotation annotation = (AnnexAnnotation) tier.annotations.get(j);
					int ref_ann_id = -1;

					if (annotation.refAnnotation != null) {
						ref_ann_id = ((Integer) ids.get(annotation.refAnnotation)).intValue();
					}
					// A longer value is cut to 2600 characters plus "...", 2603 in all, and the
					// shortened value is written back into the annotation object itself.
					if (annotation.value.length() > 2600) {
						_logger.warn("Info: there is an annotation longer than 2600 characters in a file");
						annotation.value = annotation.value.substring(0, 2600) + "...";
					}
					// filter out incorrect characters like NUL
					if (annotation.value.indexOf(0) != -1) {
						_logger.warn("Info: there is an annotation which contains NUL chars in a file");
						// Each NUL character becomes "*", so a value "a", NUL, "b" is stored as
						// "a*b".
						annotation.value = annotation.value.replaceAll("\\000", "*");
					}
					stAnnotation.setInt(1, annotationId++);
					stAnnotation.setString(2, annotation.value);
					stAnnotation.setInt(3, j); // position on tier
					stAnnotation.setLong(4, annotation.beginTime);
					stAnnotation.setLong(5, annotation.endTime);
					stAnnotation.setInt(6, ref_ann_id);
					stAnnotation.setBoolean(7, annotation.isTimeAligned);
					// Links the annotation row to its tier through the current tierId, which is
					// only incremented after all of the tier's annotations are inserted.
					stAnnotation.setInt(8, tierId);

					stAnnotation.executeUpdate();

				}
				tierId++;
			}
		} catch (SQLException e) {
			_logger.error("SQLException in ingest: " + e, e);
		} catch (RuntimeException re) {
			_logger.error("RuntimeException in ingest: " + re, re);
		}
		return stats;
	}	

	/**
	 * Works on a copy, so removing problem files in run leaves the caller's list unchanged; starts
	 * run on a new thread and returns at once.
	 */
	public void setDomain(ArrayList eafFiles) {
		this.eafFiles = (ArrayList) eafFiles.clone();
		this.problemFiles.clear();

		domainInitializationProgress = 0;
		new Thread(this).start();
	}

	/**
	 * Starts run in copy mode; the file list and value lists come from otherIngester once its
	 * progress reaches 1.
	 */
	public void setDomain(SearchHSQLDB otherIngester) {
		this.problemFiles.clear();

		this.cloneIngester = otherIngester;
		domainInitializationProgress = 0;
		new Thread(this).start();
	}

	public float getDomainInitializationProgress() {
		return domainInitializationProgress;
	}

	public ArrayList getDomain() {
		return eafFiles;
	}

	public ArrayList getProblemFiles() {
		return problemFiles;
	}	

	public ArrayList getTierNames() {
		return tierNames;
	}

	public ArrayList getTierTypes() {
		return tierTypes;
	}

	public ArrayList getParticipants() {
		return participants;
	}

	public void run() {
		if (cloneIngester != null) {
			while (cloneIngester.getDomainInitializationProgress() < 1.0f) {
				try {
					// Mirrors the other instance's progress minus 0.01, checked every 200 ms, so
					// this one stays below 1 until its own copy is finished; interrupts are
					// ignored.
					domainInitializationProgress = cloneIngester.getDomainInitializationProgress() - 0.01f;
					Thread.sleep(200);
				} catch (InterruptedException e) {}
			}
			// Copies the lists so later changes in the other instance do not reach this one.
			eafFiles = (ArrayList) cloneIngester.getDomain().clone();
			tierNames = (ArrayList) cloneIngester.getTierNames().clone();
			tierTypes = (ArrayList) cloneIngester.getTierTypes().clone();
			participants = (ArrayList) cloneIngester.getParticipants().clone();
			domainInitializationProgress = 1;
			cloneIngester = null;
		} else {
			TreeSet tierNamesSet;
			TreeSet tierTypesSet;
			TreeSet participantsSet;
			AnnexTranscription transcription = null;
			ArrayList tiers;

			tierNamesSet = new TreeSet();
			tierTypesSet = new TreeSet();
			participantsSet = new TreeSet();
			problemFiles = new ArrayList();

			for (int i = 0; i < eafFiles.size(); i++) {
				File file = (File) eafFiles.get(i);
				// Missing files are skipped without being counted as problems and stay in the
				// domain, but they still advance progress.
				if (file.exists()) {
					transcription = new AnnexTranscription(file.getName(), AnnexParser.EAF_TYPE, file);
					if (transcription.isValid()) {
						tiers = transcription.getTiers();
						for (int j = 0; j < tiers.size(); j++) {
							AnnexTier tier = (AnnexTier) tiers.get(j);
							if ((tier.name != null) && (tier.name.trim().length() > 0)) {
								tierNamesSet.add(tier.name);
							}
							if ((tier.type != null) && (tier.type.trim().length() > 0)) {
								tierTypesSet.add(tier.type);
							}
							if ((tier.participant != null) && (tier.participant.trim().length() > 0)) {
								participantsSet.add(tier.participant);
							}
						}
					} else {
						problemFiles.add(eafFiles.get(i));
					}
				}
				// Each file adds 1/(n+1), so n files give n/(n+1) and never 1: with 3 files
				// progress goes 0.25, 0.5, 0.75, and 1 is set only after the lists are built.
				domainInitializationProgress = (float) (domainInitializationProgress + 1.0 / (eafFiles.size() + 1));
			}
			// The TreeSets make each list sorted and free of duplicates; null or blank values were
			// left out above.
			tierNames = new ArrayList(tierNamesSet);
			tierTypes = new ArrayList(tierTypesSet);
			participants = new ArrayList(participantsSet);

			// Invalid files leave the domain only after the loop, so the indices used while
			// iterating stay stable.
			if (problemFiles.size() > 0) {
				for (int i = 0; i < problemFiles.size(); i++) {
					eafFiles.remove(problemFiles.get(i));
				}
			}
			domainInitializationProgress = 1;
		}
	}


}
