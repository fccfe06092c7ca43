/*
 * Checks SimpleIEAlgorithm end to end by writing small terminologies in OWL functional syntax,
 * running extract on short German texts and flattening the resulting annotations into strings; it
 * also checks the static helpers on hand-made annotations. cas builds a fresh CAS from the
 * TypeSystem.xml beside Types, terminology wraps axioms into an ontology whose default prefix is
 * the terminology namespace, and node and attribute generate the axioms. relations and texts turn
 * the annotations into strings that are compared with expected lists in index order.
 */
package de.daltalia.dw.ie.algorithm;

import static de.daltalia.dw.ie.algorithm.SimpleIEAlgorithm.calculateDistanceBetweenAnnotations;
import static de.daltalia.dw.ie.algorithm.SimpleIEAlgorithm.getNearestAnnotation;
import static de.daltalia.dw.ie.algorithm.SimpleIEAlgorithm.getNegation;
import static de.daltalia.dw.ie.algorithm.SimpleIEAlgorithm.getWordBoundariesForFirstCharacter;
import static de.daltalia.dw.ie.algorithm.SimpleIEAlgorithm.getWordBoundariesForLastCharacter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.daltalia.dw.uima.types.Types;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.UIMAFramework;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.util.CasCreationUtils;
import org.apache.uima.util.XMLInputSource;
import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.FunctionalSyntaxDocumentFormat;
import org.semanticweb.owlapi.io.StringDocumentSource;
import org.semanticweb.owlapi.model.OWLOntology;

public class SimpleIEAlgorithmTest
{
  private static final String ENTITY = "de.daltalia.mk.kallimachos.ie.IEEntity";
  private static final String RELATION = "de.daltalia.mk.kallimachos.ie.IERelation";
  
  
  private static CAS cas(String text) throws Exception
  {
    // A new CAS on every call, so no annotation carries over from one extraction to the next.
    CAS cas = CasCreationUtils.createCas(UIMAFramework.getXMLParser().parseTypeSystemDescription(
        new XMLInputSource(Types.class.getResource("TypeSystem.xml"))), null, null);
    cas.setDocumentText(text);
    return cas;
  }
  
  private static OWLOntology terminology(String axioms) throws Exception
  {
    // The ':' prefix is bound to the namespace the terminology utilities read, so :synonym in
    // node() names their synonym property.
    return OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(new StringDocumentSource(
        "Prefix(:=<http://daltalia.de/dw/terminology#>)\nPrefix(rdfs:=<http://www.w3.org/2000/01/rdf-schema#>)\n"
        + "Ontology(<http://daltalia.de/dw/test>\n" + axioms + ")", "test", new FunctionalSyntaxDocumentFormat(), null));
  }
  
  // A node with the given annotations: pairs of property and value, an IRI value starts with ":".
  private static String node(String id, String... annotations)
  {
    // attribute calls this twice for one id and so emits the declaration twice; the ontology keeps
    // its axioms as a set and holds it once.
    String axioms = "Declaration(Class(:" + id + "))\n";
    // Annotations come in property and value pairs; an odd count makes annotations[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < annotations.length; i += 2)
    {
      // Values starting with ':' are written as IRIs, and anything else is quoted without
      // escaping, so the Java text "\\\\d" reaches the parser as two backslashes and d, which the
      // literal syntax reads as \d.
      String value = annotations[i + 1].startsWith(":") ? annotations[i + 1] : "\"" + annotations[i + 1] + "\"";
      axioms += "AnnotationAssertion(" + annotations[i] + " :" + id + " " + value + ")\n";
    }
    return axioms;
  }
  
  private static String attribute(String id, String type, String... annotations)
  {
    // The caller's annotations come first, then nodeType ATTRIBUTE and the given attributeType,
    // such as NUMBER, as further assertions on the same class.
    return node(id, annotations) + node(id, ":nodeType", "ATTRIBUTE", ":attributeType", type);
  }
  
  private static CAS extract(String text, String axioms) throws Exception
  {
    CAS cas = cas(text);
    new SimpleIEAlgorithm().extract(cas, terminology(axioms));
    return cas;
  }
  
  private static String feature(FeatureStructure fs, String name)
  {
    return fs.getFeatureValueAsString(fs.getType().getFeatureByBaseName(name));
  }
  
  // One line a relation: attribute id, label, value text and datatype, and the postprocessing.
  private static List<String> relations(CAS cas)
  {
    List<String> lines = new ArrayList<>();
    for (AnnotationFS relation : cas.getAnnotationIndex(Types.getType(cas, RELATION)))
    {
      AnnotationFS from = (AnnotationFS) relation.getFeatureValue(relation.getType().getFeatureByBaseName("EntityFrom"));
      AnnotationFS to = (AnnotationFS) relation.getFeatureValue(relation.getType().getFeatureByBaseName("EntityTo"));
      FeatureStructure post = to.getFeatureValue(to.getType().getFeatureByBaseName("postprocessing"));
      // For the Hb case this yields Hb hasValue 12,5 g/dl -> 12.5 VARIABLE; without postprocessing
      // the arrow part is left out.
      lines.add(feature(from, "owlid") + " " + feature(relation, "DisplayLabel") + " " + to.getCoveredText() + " "
          + feature(to, "datatype") + (post == null ? "" : " -> " + feature(post, "result") + " " + feature(post, "datatype")));
    }
    return lines;
  }
  
  private static List<String> texts(CAS cas, String type)
  {
    List<String> texts = new ArrayList<>();
    // Covered texts in annotation index order, which sorts by begin offset first.
    for (AnnotationFS annotation : cas.getAnnotationIndex(Types.getType(cas, type)))
      texts.add(annotation.getCoveredText());
    return texts;
  }
  
  
  @Test
  public void variableKeepsEachValueThatIsNotNegated() throws Exception
  {
    // Two value annotations, one of them an alternation; rechts follows nicht and is expected to
    // give neither a relation nor an entity.
    CAS cas = extract("Lokalisation links oben, nicht rechts",
        attribute("Lokalisation", "VARIABLE", ":synonym", "Lokalisation", ":value", "links|rechts", ":value", "oben"));
    assertEquals(List.of("Lokalisation hasValue oben value", "Lokalisation hasValue links value"), relations(cas));
    assertEquals(List.of("Lokalisation", "links", "oben"), texts(cas, ENTITY));
  }
  
  @Test
  public void dateKeepsTheNearestMatch() throws Exception
  {
    // Three dates appear, and only the one right after the synonym is expected.
    CAS cas = extract("Befund 2023-01-02 und Untersuchung vom 2024-03-12, Kontrolle 2024-04-01",
        attribute("Datum", "DATE", ":synonym", "Untersuchung vom", ":value", "\\\\d{4}-\\\\d{2}-\\\\d{2}"));
    assertEquals(List.of("Datum hasValue 2024-03-12 value"), relations(cas));
  }
  
  @Test
  public void numberIsTheNearestNumberBeforeItsUnit() throws Exception
  {
    // The expected value for Hb is 12,5 rather than 11 or 3, with the unit as its datatype; Alter
    // has no unit, so its line ends in an empty datatype.
    CAS cas = extract("Vorwert 11 g/dl, Hb 12,5 g/dl bei 3 Messungen, Alter 54 Jahre",
        attribute("Hb", "NUMBER", ":synonym", "Hb", ":unit", "g/dl") + attribute("Alter", "NUMBER", ":synonym", "Alter"));
    assertEquals(List.of("Hb hasValue 12,5 g/dl", "Alter hasValue 54 "), relations(cas));
  }
  
  @Test
  public void choiceIsFoundByLabelOrSynonymUnlessNegated() throws Exception
  {
    // Herd's choices are its SubClassOf children: rund is found by its label, länglich by the
    // synonym of Oval, and spikuliert is expected to be dropped after nicht.
    CAS cas = extract("Herdbefund rund und länglich, nicht spikuliert",
        attribute("Herd", "CHOICE", ":synonym", "Herdbefund")
        + node("Rund", "rdfs:label", "rund") + node("Oval", ":synonym", "länglich") + node("Spikuliert", "rdfs:label", "spikuliert")
        + "SubClassOf(:Rund :Herd) SubClassOf(:Oval :Herd) SubClassOf(:Spikuliert :Herd)");
    assertEquals(List.of("Herd hasValue länglich value", "Herd hasValue rund value"), relations(cas));
  }
  
  @Test
  public void booleanExistsOrIsNegatedWithinItsCommas() throws Exception
  {
    // Only Keine Metastasen is expected as isNegated, with the cue as the value; nicht
    // auszuschließen still counts as existing, and the comma keeps Kein from reaching the last
    // Metastasen.
    CAS cas = extract("Metastasen gesehen. Keine Metastasen. Metastasen nicht auszuschließen. Kein Erguss, Metastasen",
        attribute("Metastasen", "BOOLEAN", ":synonym", "Metastasen"));
    assertEquals(List.of("Metastasen exists Metastasen BOOLEAN", "Metastasen isNegated Keine negation",
        "Metastasen exists Metastasen BOOLEAN", "Metastasen exists Metastasen BOOLEAN"), relations(cas));
  }
  
  @Test
  public void counterCountsTheRelationsOfItsNode() throws Exception
  {
    // Metastasen appears three times with one negated, so Anzahl is expected to be 2; Lokalisation
    // never appears, so Orte is 0 rather than absent.
    CAS cas = extract("Metastasen in der Leber. Keine Metastasen in der Lunge. Metastasen im Knochen",
        attribute("Metastasen", "BOOLEAN", ":synonym", "Metastasen") + attribute("Lokalisation", "VARIABLE", ":synonym", "Lokalisation")
        + attribute("Anzahl", "COUNTER", ":refersTo", ":Metastasen") + attribute("Orte", "COUNTER", ":refersTo", ":Lokalisation"));
    List<String> counts = new ArrayList<>();
    for (AnnotationFS count : cas.getAnnotationIndex(Types.getType(cas, "de.daltalia.mk.kallimachos.ie.IECount")))
      counts.add(feature(count, "owlid") + "=" + feature(count, "number"));
    // Natural order keeps the check independent of the count annotations' index order.
    counts.sort(null);
    assertEquals(List.of("Anzahl=2", "Orte=0"), counts);
  }
  
  @Test
  public void postprocessingAddsItsResultOrRemovesTheValue() throws Exception
  {
    // Punkt turns 12,5 into 12.5, Nichts returns None for links only, and with Abbruch the Seite
    // attribute is expected to leave nothing behind.
    String terminology = attribute("Hb", "NUMBER", ":synonym", "Hb", ":unit", "g/dl", ":postprocessing", ":Punkt")
        + node("Punkt", ":attributeType", "VARIABLE", ":script", "return value.replace(',', '.')")
        + attribute("Ort", "VARIABLE", ":synonym", "Ort", ":value", "links|rechts", ":postprocessing", ":Nichts")
        + node("Nichts", ":attributeType", "VARIABLE", ":script", "return None if value == 'links' else value")
        + attribute("Seite", "VARIABLE", ":synonym", "Seite", ":value", "rechts", ":postprocessing", ":Abbruch")
        + node("Abbruch", ":attributeType", "VARIABLE", ":script", "return '@@@EXIT@@@'");
    // the attribute stays while one of its values is kept
    CAS cas = extract("Hb 12,5 g/dl. Ort links rechts. Seite rechts", terminology);
    assertEquals(List.of("Hb hasValue 12,5 g/dl -> 12.5 VARIABLE", "Ort hasValue rechts value -> rechts VARIABLE"), relations(cas));
    // links and Seite are gone from the entities as well as from the relations.
    assertEquals(List.of("Hb", "12,5", "Ort", "rechts"), texts(cas, ENTITY));
    
    // The script is a Python syntax error, which extract is expected to report as
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> extract("Ort links",
        attribute("Ort", "VARIABLE", ":synonym", "Ort", ":value", "links", ":postprocessing", ":Kaputt")
        + node("Kaputt", ":attributeType", "VARIABLE", ":script", "return value +")));
  }
  
  @Test
  public void terminologyPropertiesAreApplied() throws Exception
  {
    // An annotation on the ontology itself, not on a node; with ; as the splitter the period stays
    // inside a segment and the delimiter belongs to no segment.
    String splitter = "Annotation(:properties \"preprocessing_splitter=;\")";
    assertEquals(List.of("a. b", " c"), texts(extract("a. b; c", splitter), "de.daltalia.dw.segmentation.Segment"));
    
    // the properties already loaded are reused
    CAS reused = cas("a. b; c");
    // Even with an empty terminology and false as the third argument, the segments still follow
    // the ; splitter from the extraction before.
    new SimpleIEAlgorithm().extract(reused, terminology(""), false);
    assertEquals(List.of("a. b", " c"), texts(reused, "de.daltalia.dw.segmentation.Segment"));
    
    CAS cas = cas("Metastasen");
    // A stray entity over Met (offsets 0 to 3); with initialize_cas=true the test expects it
    // cleared and the whole text kept as one segment.
    cas.addFsToIndexes(cas.createAnnotation(Types.getType(cas, ENTITY), 0, 3));
    new SimpleIEAlgorithm().extract(cas, terminology("Annotation(:properties \"initialize_cas=true\")"));
    assertEquals(List.of(), texts(cas, ENTITY));
    assertEquals(List.of("Metastasen"), texts(cas, "de.daltalia.dw.segmentation.Segment"));
  }
  
  @Test
  public void preprocessSplitsOnPeriodsAndNewlines() throws Exception
  {
    // loads the default properties
    extract("", "");
    // Periods and newlines both split; each delimiter is dropped, and the space after the period
    // stays with Ort links.
    CAS cas = cas("Hb 12. Ort links\nMetastasen");
    new SimpleIEAlgorithm().preprocess(cas);
    assertEquals(List.of("Hb 12", " Ort links", "Metastasen"), texts(cas, "de.daltalia.dw.segmentation.Segment"));
    
    CAS empty = cas("");
    new SimpleIEAlgorithm().preprocess(empty);
    // Empty text is expected to give no segment at all, not one empty segment.
    assertEquals(List.of(), texts(empty, "de.daltalia.dw.segmentation.Segment"));
  }
  
  @Test
  public void distanceBetweenAnnotations() throws Exception
  {
    // Twenty-five characters, so every offset up to 25 is valid; the attribute spans 10 to 15.
    CAS cas = cas("0123456789012345678901234");
    Type type = Types.getType(cas, ENTITY);
    AnnotationFS attribute = cas.createAnnotation(type, 10, 15);
    // The expected values match value end minus attribute begin for a value before the attribute
    // (8 - 10 = -2), and value begin minus attribute end for a value after it (17 - 15 = 2).
    assertEquals(-2, calculateDistanceBetweenAnnotations(attribute, cas.createAnnotation(type, 5, 8)));
    assertEquals(2, calculateDistanceBetweenAnnotations(attribute, cas.createAnnotation(type, 17, 20)));
    assertEquals(0, calculateDistanceBetweenAnnotations(attribute, cas.createAnnotation(type, 5, 10)));
    assertEquals(0, calculateDistanceBetweenAnnotations(attribute, cas.createAnnotation(type, 15, 20)));
    // Overlap from either side is rejected, and so is an annotation from another CAS.
    assertThrows(IllegalArgumentException.class, () -> calculateDistanceBetweenAnnotations(attribute, cas.createAnnotation(type, 12, 20)));
    assertThrows(IllegalArgumentException.class, () -> calculateDistanceBetweenAnnotations(attribute, cas.createAnnotation(type, 5, 12)));
    CAS other = cas("0123456789");
    AnnotationFS value = other.createAnnotation(Types.getType(other, ENTITY), 0, 5);
    assertThrows(IllegalArgumentException.class, () -> calculateDistanceBetweenAnnotations(attribute, value));
  }
  
  @Test
  public void nearestAnnotation() throws Exception
  {
    CAS cas = cas("0123456789012345678901234");
    Type type = Types.getType(cas, ENTITY);
    AnnotationFS attribute = cas.createAnnotation(type, 10, 15);
    AnnotationFS before = cas.createAnnotation(type, 5, 8);
    AnnotationFS after = cas.createAnnotation(type, 17, 20);
    // on equal distance the following value wins
    assertEquals(after, getNearestAnnotation(attribute, List.of(before, after)));
    // List order does not matter: after, at distance 2, beats before, at -2.
    assertEquals(after, getNearestAnnotation(attribute, List.of(after, before)));
    // An overlapping candidate is expected to yield null rather than an exception.
    assertNull(getNearestAnnotation(attribute, List.of(cas.createAnnotation(type, 12, 20))));
  }
  
  @Test
  public void negation() throws Exception
  {
    // Keine spans 8 to 13 and Metastasen 14 to 24, so the segment from 8 to 24 covers both.
    CAS cas = cas("Befund: Keine Metastasen");
    Type type = Types.getType(cas, ENTITY);
    AnnotationFS segment = cas.createAnnotation(type, 8, 24);
    AnnotationFS negation = getNegation(cas.createAnnotation(type, 14, 24), segment);
    assertEquals("Keine", negation.getCoveredText());
    assertEquals("negation", feature(negation, "datatype"));
    // a cue inside the attribute does not negate it
    assertNull(getNegation(cas.createAnnotation(type, 8, 24), segment));
    // An attribute over Befund lies outside the segment and throws.
    assertThrows(IllegalArgumentException.class, () -> getNegation(cas.createAnnotation(type, 0, 6), segment));
  }
  
  @Test
  public void wordBoundariesOnlyAtLettersAndDigits()
  {
    assertEquals("\\b", getWordBoundariesForFirstCharacter("Hb"));
    assertEquals("\\b", getWordBoundariesForLastCharacter("Hb"));
    // A trailing + gets no boundary, since \b after a non-word character would demand a word
    // character next.
    assertEquals("", getWordBoundariesForLastCharacter("Ca++"));
    // A leading Ö gets no boundary either, while the empty string below is expected to get \b.
    assertEquals("", getWordBoundariesForFirstCharacter("Ödem"));
    assertEquals("\\b", getWordBoundariesForLastCharacter(""));
  }
}
