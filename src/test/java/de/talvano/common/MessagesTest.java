package de.talvano.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talvano.common.pdf.PdfUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Every key the code looks up is in the bundle de.talvano.common.messages, as Intl loads it for
 * the program's German locale.
 */
public class MessagesTest {

	/** A literal key as the whole key argument (not the start of a concatenation). */
	private static final Pattern CALL = Pattern.compile(
		"Intl\\s*\\.\\s*(?:intl|keyAndTranslationExists)\\s*\\(\\s*(?:Language\\.\\w+(?:\\(\\))?\\s*,\\s*)?\"([^\"]+)\"\\s*[,)]");

	@Test
	public void everyLookedUpKeyHasAText() throws IOException, ClassNotFoundException {
		TreeSet<String> keys = new TreeSet<>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = CALL.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
				while (m.find()) {
					keys.add(m.group(1));
				}
			}
		}
		assertTrue("no keys found", keys.size() > 200);
		// Runtime families: file locator suffixes, PDF object types, kdk exam elements and the
		// $$variables$$ of PdfUtils.
		for (String ext : new String[] {"txt", "xml", "klaus", "csv", "quali", "pdf", "doc", "odt"}) {
			keys.add("gfl.description." + ext);
		}
		for (PdfUtils.OType type : PdfUtils.OType.values()) {
			keys.add("pdfutils.otype." + type.toString().toLowerCase());
		}
		for (Object element : Class.forName("de.talvano.klaus.kdk.Exam$ExamElement").getEnumConstants()) {
			keys.add("enum.exam.element." + element);
		}
		for (String var : new String[] {"corr", "mark", "tutor", "digits", "digitcorr"}) {
			keys.add("var.dd." + var);
		}

		Intl.setCurrentLocale("de", "DE", "");
		List<String> missing = new ArrayList<>();
		for (String key : keys) {
			if (Intl.intl(key).equals("XX" + key)) {
				missing.add(key);
			}
		}
		assertEquals("keys without text", new ArrayList<String>(), missing);
	}
}
