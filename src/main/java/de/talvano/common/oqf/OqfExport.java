/*
 * Builds a questionnaire as a NanoXML element tree and writes it out with an XML declaration and a
 * DTD. Subclasses supply the root element and the DTD text, and build question elements through
 * the abstract add and block methods, placing each one with addToCurrentBlock. write then attaches
 * the stored metadata, the top block, indicators, permutations and the optional pqs element to the
 * root, and serializes it. Localized text is stored as the canonical-language value in an
 * attribute, plus an INTLVAL child with one LANGENTRY for each other language that has non-empty
 * text.
 */
package de.talvano.common.oqf;

import de.talvano.common.Language;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLWriter;

import org.jetbrains.annotations.NonNls;

public abstract class OqfExport {
  protected String pqsDtd;

  /**
   * Parallel to questionnaireMetadataVals: the i-th key pairs with the i-th value, and write walks
   * the keys, so the value list must be at least as long.
   */
  private List<String> questionnaireMetadataKeys = new LinkedList<String>();

  private List<Map<Language, String>> questionnaireMetadataVals = new LinkedList<Map<Language, String>>();
  private List<String> topBlockMetadataKeys = new LinkedList<String>();
  private List<Map<Language, String>> topBlockMetadataVals = new LinkedList<Map<Language, String>>();
  private boolean useExternalIdsInRawdata = false;
  protected XMLElement pqsXmlElement;
  XMLElement topBlock;
  XMLElement currentBlock;
  Deque<XMLElement> lastBlocks = new ArrayDeque<XMLElement>();
  private XMLElement lastQuestion;
  private ArrayList<XMLElement> indicators = new ArrayList<XMLElement>();
  ArrayList<XMLElement> permutations = new ArrayList<XMLElement>();

  /**
   * Builds INTLVAL with the given KEY and attaches it only if at least one LANGENTRY was created.
   * For example, a map of canonical "Ja", English "Yes" and French "" yields one LANGENTRY holding
   * the English two-letter code and "Yes"; a map that holds only the canonical value adds nothing.
   */
  private static void addIntlElement(final XMLElement elem, final String key, final Map<Language, String> value) {
    final XMLElement intl;
    intl = new XMLElement();
    intl.setName("INTLVAL");
    intl.setAttribute("KEY", key);
    boolean foundNdc = false;
    for (final Map.Entry<Language, String> e : value.entrySet()) {
      final Language language = e.getKey();
      if (language.equals(Language.CANONICAL_LANGUAGE))
        continue; // Stand nur in ATT drin.
      final String str = e.getValue();
      if (str == null || str.isEmpty())
        continue;
      foundNdc = true;
      final XMLElement langE;
      langE = new XMLElement();
      langE.setName("LANGENTRY");
      langE.setAttribute("LANG", language.getTwoLetterCode());
      langE.setAttribute("VALUE", str);
      intl.addChild(langE);
    }
    if (foundNdc)
      elem.addChild(intl);
  }

  /**
   * Nimmt die in intlVals vorhandene kanonische Sprache und speichert sie im Att
   * Alle anderen Sprachen speichert sie im Intl
   *
   * @param elem    Das Element dem Att/Intl angehängt werden soll
   * @param key     Schlüssel
   * @param intlVal Die intl-Werte pro Sprache
   */
  static void setAttAndIntl(final XMLElement elem, final String key, final Map<Language, String> intlVal) {
    // A null or empty map sets no attribute at all, while a non-empty map without a canonical
    // entry still sets the attribute to "".
    if (intlVal == null || intlVal.isEmpty())
      return;
    elem.setAttribute(key, emptyStringIfNull(intlVal.get(Language.CANONICAL_LANGUAGE)));
    addIntlElement(elem, key, intlVal);
  }

  public abstract void addMCQuestion(Map<Language, String> qTextIntl,
                                     Boolean included, Boolean persistML, Integer onlyForVirtualGroup,
                                     boolean isNesting, Map<Language, List<String>> mcButtonsIntl,
                                     List<String> buttonIds,
                                     List<Integer> replacebyVirtualGroup,
                                     Map<Language, String> personHintIntl,
                                     Map<Language, String> popupQText_Intl,
                                     Map<Language, String> popupText_Intl,
                                     Map<Language, String> variablenameIntl, int questionDefinition1,
                                     Map<String, Map<Language,String>> metas);

  public abstract void addSubheading(Map<Language, String> headingIntl,
                                     Boolean included, int questionDefinition1,
                                     Map<String, Map<Language,String>> metas);

  public abstract void addImage(String fName, Integer width, Integer height,
                                Map<Language, String> altIntl, Map<Language, File> files,
                                int questionDefinition1, Map<String, Map<Language,String>> metas) throws IOException;

  public abstract void addExplanation(Map<Language, String> elemIntl, Boolean included,
                                      int questionDefinition1,
                                      Map<String, Map<Language,String>> metas);

  public abstract void addFreetextQuestion(Map<Language,String> qTextIntl,
                                           Boolean included, Boolean persistML,
                                           Boolean persistOnlyMl, Integer noLines,
                                           Map<Language, String> popupQTextIntl,
                                           Map<Language,String> variablenameIntl, int questionDefinition1,
                                           Map<String, Map<Language,String>> metas, ImageInfo imageInfo) throws IOException;

  public abstract void startQuestionBlock(String bname, boolean included,
                                          boolean spps, int questionDefinition1,
                                          List<Object> permutations, int ssize_no_borderline,
                                          Map<String, Map<Language,String>> metas);

  public abstract void endQuestionBlock(Map<String, Map<Language,String>> metas);

  public abstract void addPermutation(final String name, final String[] basicQuestions,
                                      final String[] variables, final Map<String, List<Integer>> expansions);

  protected abstract XMLElement getQuestionnaireXMLElement();

  public abstract String exportDtd();

  /**
   * Each call adds the metadata and blocks to the root again, so the tree must be complete before
   * the first call.
   */
  public final void write(@NonNls final Writer writer) throws IOException {
    final XMLElement q = getQuestionnaireXMLElement();
    // addMetaChild prepends, so for keys [a, b] the root's children start b, a,
    // EXTERNALID_IN_RAWDATA, followed by the children the root already had.
    if (useExternalIdsInRawdata) {
      addMetaChild(q, "EXTERNALID_IN_RAWDATA", String.valueOf(true));
    }
    final XMLElement metaE = q;
    final Iterator<String> keys = questionnaireMetadataKeys.iterator();
    final Iterator<Map<Language, String>> values = questionnaireMetadataVals.iterator();
    while (keys.hasNext()) {
      addMetaChild(metaE, keys.next(), values.next());
    }
    // The top block's metas are prepended inside the top block, ahead of its questions, not on the
    // root.
    q.addChild(topBlock);
    final XMLElement topBlockMetas = topBlock;
    final Iterator<String> tmKeys = topBlockMetadataKeys.iterator();
    final Iterator<Map<Language, String>> tmValues = topBlockMetadataVals.iterator();
    while (tmKeys.hasNext()) {
      addMetaChild(topBlockMetas, tmKeys.next(), tmValues.next());
    }

    // Indicators, then permutations, then the pqs element follow the top block in the document in
    // this order.
    for (final XMLElement e : indicators)
      q.addChild(e);
    for (final XMLElement e : permutations)
      q.addChild(e);
    if (pqsXmlElement != null) {
      q.addChild(pqsXmlElement);
    }
    // The declaration and the DTD text are written by hand, because XMLWriter writes only the
    // element tree.
    writer.write("<?xml version=\"1.1\" encoding=\"UTF-8\"?>\n");
    writer.write(exportDtd());
    new XMLWriter(writer).write(q);
  }

  public final void setUseExternalIdsInRawdata(final boolean useExternalIdsInRawdata) {
    this.useExternalIdsInRawdata = useExternalIdsInRawdata;
  }

  public final void setQuestionnaireMetadata(final List<String> questionnaireMetadataKeys, final List<Map<Language, String>> questionnaireMetadataVals) {
    // Both lists are kept by reference, so changes the caller makes before write show up in the
    // output.
    this.questionnaireMetadataKeys = questionnaireMetadataKeys;
    this.questionnaireMetadataVals = questionnaireMetadataVals;
  }

  public final void setTopblockMetadata(final List<String> topBlockMetadataKeys, final List<Map<Language, String>> topBlockMetadataVals) {
    this.topBlockMetadataKeys = topBlockMetadataKeys;
    this.topBlockMetadataVals = topBlockMetadataVals;
  }

  protected final void addToCurrentBlock(final XMLElement question) {
    // currentBlock must already be set, or this throws a NullPointerException.
    currentBlock.addChild(question);
    lastQuestion = question;
  }

  protected static void addMetaChild(final XMLElement parentElem, final String key, final String value) {
    final Map<Language, String> tempMap;
    tempMap = new HashMap<Language, String>();
    // A plain string becomes a canonical-only map, so only the VALUE attribute is written and no
    // INTLVAL is added.
    tempMap.put(Language.CANONICAL_LANGUAGE, value);
    addMetaChild(parentElem, key, tempMap);
  }

  private static void addMetaChild(final XMLElement parentElem, final String key, final Map<Language, String> value) {
    final XMLElement meta;

    meta = new XMLElement();
    meta.setName("META");
    meta.setAttribute("KEY", key);
    meta.setAttribute("VALUE", emptyStringIfNull(value.get(Language.CANONICAL_LANGUAGE)));
    addIntlElement(meta, "VALUE", value);
    // Inserting at index 0 places every META before the parent's existing children, in reverse
    // order of the calls.
    parentElem.insertChild(meta, 0);
  }

  protected static void addMetas(final XMLElement q, final Map<String, Map<Language, String>> metas) {
    if (metas == null)
      return;
    // Meta order follows the map's iteration order, reversed again by the prepending in
    // addMetaChild.
    for (final Map.Entry<String, Map<Language, String>> e : metas.entrySet()) {
      addMetaChild(q, e.getKey(), e.getValue());
    }
  }

  /**
   * Keeps attributes present with an empty value when the canonical text is missing.
   */
  private static String emptyStringIfNull(final String value) {
    if (value == null)
      return "";
    return value;
  }
}
