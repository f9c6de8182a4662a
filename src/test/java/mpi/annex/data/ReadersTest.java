/*
 * Exercises the transcription readers by building AnnexTranscription objects from fixture files in
 * src/test/resources/data for EAF, CHAT, Shoebox, plain text, HTML, XML and CSV, then checking
 * tiers, annotation values, times, references, media descriptors and validity. The static helpers
 * read a file with an AnnexParser type constant, find a tier by exact name, and flatten a tier
 * into "value[begin-end]" strings, so a whole tier is compared in one assertion. Later tests read
 * the same files through URLs and check the static helpers of DataUtil and UTF8Validator. Tests
 * share no state; each builds its own transcriptions.
 */
package mpi.annex.data;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ReadersTest {
	/**
	 * The path is relative, so the tests must run with the project root as the working directory.
	 */
	static final File DATA = new File("src/test/resources/data");

	/**
	 * The node id is "node-" plus the file name, which the EAF test checks through getNodeId. A
	 * type constant that does not fit the file gives an invalid transcription and no exception, as
	 * the UNKNOWN_TYPE case below shows.
	 */
	static AnnexTranscription read(int type, String name) {
		return new AnnexTranscription("node-" + name, type, new File(DATA, name));
	}

	/**
	 * Does a linear scan of getTiers and returns the first tier whose name is equal, so a
	 * duplicate name would give the earlier tier. fail throws, so the null return is only there to
	 * satisfy the return type.
	 */
	static AnnexTier tier(AnnexTranscription t, String name) {
		for (Object o : t.getTiers()) {
			if (((AnnexTier) o).name.equals(name)) {
				return (AnnexTier) o;
			}
		}
		fail("no tier " + name);
		return null;
	}

	/**
	 * Annotations appear in list order, each as value[begin-end] followed by a space, and the last
	 * space is trimmed. For example, hello 1000-2000 and world 2000-3000 give "hello[1000-2000]
	 * world[2000-3000]". An empty tier gives "".
	 */
	static String values(AnnexTier tier) {
		StringBuilder sb = new StringBuilder();
		for (Object o : tier.annotations) {
			AnnexAnnotation a = (AnnexAnnotation) o;
			sb.append(a.value).append('[').append(a.beginTime).append('-').append(a.endTime).append("] ");
		}
		return sb.toString().trim();
	}

	@Test
	public void eafTiersTimesReferencesAndMedia() {
		AnnexTranscription t = read(AnnexParser.EAF_TYPE, "sample.eaf");
		assertTrue(t.isValid());
		assertEquals("node-sample.eaf", t.getNodeId());
		assertEquals(AnnexParser.EAF_TYPE, t.getType());
		AnnexTier words = tier(t, "words");
		assertEquals("utterance", words.type);
		assertEquals("Anna", words.participant);
		assertEquals("en", words.defaultLocale);
		// the middle slot has no time and is interpolated
		assertEquals("hello[1000-2000] world[2000-3000]", values(words));
		// The first annotation ends on the untimed middle slot, which gets 2000, between its
		// neighbours 1000 and 3000, so it carries the interpolated flag.
		assertTrue(((AnnexAnnotation) words.annotations.get(0)).interpolatedTime);
		AnnexTier gloss = tier(t, "gloss");
		// The parent is the same AnnexTier instance found by name, not an equal copy.
		assertSame(words, gloss.parentTier);
		AnnexAnnotation earth = (AnnexAnnotation) gloss.annotations.get(0);
		assertEquals("earth[2000-3000]", values(gloss));
		// The reference resolves to the "world" annotation object itself, and the gloss value
		// takes that annotation's 2000-3000.
		assertSame(words.annotations.get(1), earth.refAnnotation);
		AnnexMediaDescriptor md = (AnnexMediaDescriptor) t.getMediaDescriptors().get(0);
		assertEquals("sample.wav", md.fileName);
		assertEquals(250, md.offset);

		// EAF 2.0 without media descriptors gets video and extracted audio
		AnnexTranscription old = read(AnnexParser.EAF_TYPE, "old.eaf");
		// old.eaf declares no descriptors, so the reader adds two of them: the video, and at index
		// 1 an audio file named after it with the extracted-from link set.
		assertEquals(2, old.getMediaDescriptors().size());
		AnnexMediaDescriptor audio = (AnnexMediaDescriptor) old.getMediaDescriptors().get(1);
		assertEquals("old.wav", audio.fileName);
		assertEquals("old.mpg", audio.extractedFrom);

		// A file that fails to parse is reported through isValid and does not throw.
		assertFalse(read(AnnexParser.EAF_TYPE, "broken.eaf").isValid());
		assertFalse(read(AnnexParser.UNKNOWN_TYPE, "sample.eaf").isValid());
	}

	@Test
	public void eafReferersShareTheirParentsTimeByGroup() {
		AnnexTranscription t = read(AnnexParser.EAF_TYPE, "sample.eaf");
		// a second association tier on the annotation of gloss gets all of it too
		assertEquals("planet[2000-3000]", values(tier(t, "note")));
		// a subdivision splits it, and a subdivision of a part splits that part
		assertEquals("hel[1000-1500] lo[1500-2000]", values(tier(t, "parts")));
		// parts divides hello 1000-2000 into two halves of 500 ms, and subparts divides lo
		// 1500-2000 again into 1500-1750 and 1750-2000.
		assertEquals("l[1500-1750] o[1750-2000]", values(tier(t, "subparts")));
	}

	@Test
	public void chatParticipantsSoundAndDependentTiers() {
		// CHAT speaker tiers are named with the "*" code, and dependent tiers join the speaker
		// code and the "%" marker with a hyphen.
		AnnexTranscription t = read(AnnexParser.CHAT_TYPE, "sample.cha");
		assertTrue(t.isValid());
		assertEquals("Target_Child", tier(t, "*CHI").participant);
		assertEquals("Mother", tier(t, "*MOT").participant);
		assertEquals("more cookie .[0-1500] yes .[1500-3000]", values(tier(t, "*CHI")));
		// The dependent %mor line takes its tier type from the marker and its parent from the
		// speaker tier it follows.
		AnnexTier mor = tier(t, "*CHI-%mor");
		assertEquals("mor", mor.type);
		assertSame(tier(t, "*CHI"), mor.parentTier);
		assertEquals("you want more ?[1500-3000]", values(tier(t, "*MOT")));
		// comments of two speakers at the same time both stay
		assertEquals("points[1500-3000] nods[1500-3000]", values(tier(t, "%com")));
		// @mediafile and %snd name the same file: one descriptor
		assertEquals(1, t.getMediaDescriptors().size());
		assertEquals("sample.wav", ((AnnexMediaDescriptor) t.getMediaDescriptors().get(0)).fileName);

		// Another CHAT fixture, which the reader rejects, reports isValid false.
		assertFalse(read(AnnexParser.CHAT_TYPE, "badsnd.cha").isValid());
	}

	@Test
	public void shoeboxGuessedTypAndMkr() {
		AnnexTranscription t = read(AnnexParser.SHOEBOX_TYPE, "sample.sbx");
		assertTrue(t.isValid());
		assertEquals("001[1500-3000] 002[10000-20000]", values(tier(t, "ref")));
		AnnexTier tx = tier(t, "tx");
		// With no metadata file, the tier type is guessed as "ALIGNED".
		assertEquals("ALIGNED", tx.type);
		// Each record's interval is shared among its words in unequal parts: 1500-3000 and
		// 10000-20000. Each word ends where the next begins, and the last word ends with the
		// record.
		assertEquals("the[1500-2035] dog[2035-2571] runs[2571-3000] a[10000-13000] cat[13000-20000]", values(tx));
		assertEquals("The dog runs.[1500-3000] A cat.[10000-20000]", values(tier(t, "ft")));

		for (String meta : new String[] {"sample.typ", "sample.mkr"}) {
			// This constructor takes a metadata file in place of a type constant. Both the .typ
			// and the .mkr file should give ge the parent tx, with word-by-word references.
			AnnexTranscription m = new AnnexTranscription("n", new File(DATA, "sample.sbx"), new File(DATA, meta));
			assertTrue(meta, m.isValid());
			AnnexTier ge = tier(m, "ge");
			assertSame(meta, tier(m, "tx"), ge.parentTier);
			AnnexAnnotation dog = (AnnexAnnotation) ge.annotations.get(1);
			// The second ge annotation points at the tx word "dog", so the references align word
			// by word.
			assertEquals("dog", dog.refAnnotation.value);
		}
		// the type file is used for that parse only
		assertEquals("ref", tier(read(AnnexParser.SHOEBOX_TYPE, "sample.sbx"), "ge").parentTier.name);

		assertFalse(read(AnnexParser.SHOEBOX_TYPE, "norecord.sbx").isValid());
		// A metadata file that does not exist makes the transcription invalid and does not throw.
		assertFalse(new AnnexTranscription("n", new File(DATA, "sample.sbx"), new File(DATA, "missing.typ")).isValid());
	}

	@Test
	public void shoeboxMarkersInUtf8AndLatin1() {
		// the last line has no line break
		AnnexTranscription t = read(AnnexParser.SHOEBOX_TYPE, "mixed.sbx");
		// mixed.sbx holds UTF-8 and Latin-1 marker lines, and both decode to the same accented
		// characters, so one charset is not fixed for the whole file.
		assertEquals("ma\u00f1ana caf\u00e9", ((AnnexAnnotation) tier(t, "tx").annotations.get(0)).value);
		assertEquals("gar\u00e7on", ((AnnexAnnotation) tier(t, "nt").annotations.get(0)).value);
	}

	@Test
	public void textHtmlXmlAndCsv() {
		AnnexTier text = tier(read(AnnexParser.TEXT_PLAIN_TYPE, "plain.txt"), "text");
		// Plain text gets a single "text" tier with virtual time: each token takes 300 ms from 0,
		// so the fifth ends at 1500.
		assertTrue(text.hasVirtualTime);
		assertEquals("Hello[0-300] world[300-600] How[600-900] are[900-1200] you[1200-1500]", values(text));
		// Ids are not plain list positions: the fifth token has the id "1/0".
		assertEquals("1/0", ((AnnexAnnotation) text.annotations.get(4)).id);
		// Markup is left out, so only the text tokens of the HTML and XML fixtures become
		// annotations, timed like plain text.
		assertEquals("Red[0-300] fish[300-600]", values(tier(read(AnnexParser.TEXT_HTML_TYPE, "page.html"), "text")));
		assertEquals("one[0-300] two[300-600]", values(tier(read(AnnexParser.TEXT_XML_TYPE, "doc.xml"), "text")));

		AnnexTranscription csv = read(AnnexParser.TEXT_CSV_TYPE, "table.csv");
		// The CSV reader makes one tier per column, named by the header row.
		assertEquals(2, csv.getTiers().size());
		AnnexTier word = tier(csv, "word");
		// CSV tiers have no speaker, so the participant is "unknown".
		assertEquals("unknown", word.participant);
		assertTrue(word.hasVirtualTime);
		assertEquals("dog[0-300] cat[300-600]", values(word));
		// a quoted cell keeps its comma, an empty cell adds nothing
		assertEquals("animal, pet[0-300]", values(tier(csv, "gloss")));
	}

	@Test
	public void sameTypesFromUrl() throws Exception {
		// The types line up with the names by index. Shoebox is left out here and checked
		// separately below.
		int[] types = {AnnexParser.EAF_TYPE, AnnexParser.CHAT_TYPE, AnnexParser.TEXT_PLAIN_TYPE,
				AnnexParser.TEXT_HTML_TYPE, AnnexParser.TEXT_XML_TYPE, AnnexParser.TEXT_CSV_TYPE};
		String[] names = {"sample.eaf", "sample.cha", "plain.txt", "page.html", "doc.xml", "table.csv"};
		for (int i = 0; i < types.length; i++) {
			AnnexTranscription local = read(types[i], names[i]);
			AnnexTranscription remote = new AnnexTranscription("n", types[i], new File(DATA, names[i]).toURI().toURL());
			assertTrue(names[i], remote.isValid());
			// Tiers are compared by index, so reading from a File and from a URL must give the
			// same tier order as well as the same values.
			assertEquals(names[i], local.getTiers().size(), remote.getTiers().size());
			for (int j = 0; j < local.getTiers().size(); j++) {
				assertEquals(names[i], values((AnnexTier) local.getTiers().get(j)), values((AnnexTier) remote.getTiers().get(j)));
			}
		}
		URL sbx = new File(DATA, "sample.sbx").toURI().toURL();
		// The Shoebox reader accepts no URL source and gives an invalid transcription.
		assertFalse(new AnnexTranscription("n", AnnexParser.SHOEBOX_TYPE, sbx).isValid());
	}

	@Test
	public void dataUtilTypesFilesAndCharsets() throws Exception {
		assertEquals(AnnexParser.EAF_TYPE, DataUtil.getAnnotationType(new File(DATA, "sample.eaf")));
		assertEquals(AnnexParser.SHOEBOX_TYPE, DataUtil.getAnnotationType(new File(DATA, "sample.sbx")));
		assertEquals(AnnexParser.CHAT_TYPE, DataUtil.getAnnotationType(new File(DATA, "sample.cha")));
		// Plain text is not recognised by getAnnotationType and comes back as UNKNOWN_TYPE.
		assertEquals(AnnexParser.UNKNOWN_TYPE, DataUtil.getAnnotationType(new File(DATA, "plain.txt")));

		// A raw list of path strings mixing a directory, a file inside that directory and a
		// non-EAF file.
		ArrayList in = new ArrayList(Arrays.asList(DATA.getPath(), new File(DATA, "old.eaf").getPath(), new File(DATA, "plain.txt").getPath()));
		ArrayList files = DataUtil.getUniqueEAFFilesIn(in);
		// The result expands the directory into File objects, drops plain.txt, lists old.eaf once
		// although it is named twice, and sorts by name. broken.eaf is kept, since its content is
		// not checked.
		assertEquals(Arrays.asList(new File(DATA, "broken.eaf"), new File(DATA, "old.eaf"), new File(DATA, "sample.eaf")), files);

		assertEquals("video/quicktime", DataUtil.getMediaTypeFromName("a.mov"));
		// Extensions are matched case-sensitively, so "a.MPG" is not recognised.
		assertEquals("Unknown", DataUtil.getMediaTypeFromName("a.MPG"));
		// The byte-order mark decides: EF BB BF means UTF-8, and FF FE means UTF-16LE.
		assertEquals("UTF-8", DataUtil.getCharsetName(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}));
		assertEquals("UTF-16LE", DataUtil.getCharsetName(new byte[] {(byte) 0xFF, (byte) 0xFE, 0}));
		// A file with no byte-order mark, such as plain.txt, falls back to ISO-8859-1.
		assertEquals("ISO-8859-1", DataUtil.getCharsetName(new File(DATA, "plain.txt")));
	}

	@Test
	public void utf8Validation() {
		byte[] ascii = "abc".getBytes();
		// Pure ASCII returns 0. "é €" returns 2, one for each multibyte sequence, while the space
		// counts for nothing.
		assertEquals(0, UTF8Validator.validateUTF8(ascii, ascii.length, false));
		byte[] two = "\u00e9 \u20ac".getBytes(java.nio.charset.StandardCharsets.UTF_8);
		assertEquals(2, UTF8Validator.validateUTF8(two, two.length, false));
		// cut inside a sequence, Latin-1, overlong
		assertEquals(-1, UTF8Validator.validateUTF8(two, two.length - 1, false));
		// 0xE9 as a lone Latin-1 byte between ASCII letters has no continuation bytes, so it is
		// rejected.
		assertEquals(-1, UTF8Validator.validateUTF8(new byte[] {'a', (byte) 0xE9, 'b'}, 3, false));
		// E0 80 80 is an overlong three-byte form, and it is rejected even though each byte looks
		// well formed.
		assertEquals(-1, UTF8Validator.validateUTF8(new byte[] {(byte) 0xE0, (byte) 0x80, (byte) 0x80}, 3, false));
	}
}
