/*
 * Loads a terminology from the file named by the first argument, puts the text of the second file
 * into a new CAS built from the TypeSystem.xml beside Types, runs SimpleIEAlgorithm.extract on
 * both and prints the relation and count annotations it left behind. The text has to be set before
 * extract runs, and the types and features are looked up only afterwards, from the CAS's own type
 * system.
 */
import de.daltalia.dw.ie.algorithm.SimpleIEAlgorithm;
import de.daltalia.dw.uima.types.Types;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.uima.UIMAFramework;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.CasCreationUtils;
import org.apache.uima.util.XMLInputSource;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * Runs SimpleIEAlgorithm on a report with a terminology and prints what it found.
 * 
 * Usage: java Example.java terminology.ofn report.txt
 */
public class Example
{
  /**
   * Both arguments are required; with fewer, args[0] or args[1] throws
   * ArrayIndexOutOfBoundsException.
   */
  public static void main(String[] args) throws Exception
  {
    OWLOntology terminology = OWLManager.createOWLOntologyManager()
        .loadOntologyFromOntologyDocument(new File(args[0]));
    
    TypeSystemDescription typeSystem = UIMAFramework.getXMLParser()
        .parseTypeSystemDescription(new XMLInputSource(Types.class.getResource("TypeSystem.xml")));
    CAS cas = CasCreationUtils.createCas(typeSystem, null, null);
    // Files.readString decodes UTF-8 and throws on malformed input.
    cas.setDocumentText(Files.readString(Path.of(args[1])));
    
    new SimpleIEAlgorithm().extract(cas, terminology);
    
    Type tEntity = Types.getType(cas, "de.daltalia.mk.kallimachos.ie.IEEntity");
    Type tRelation = Types.getType(cas, "de.daltalia.mk.kallimachos.ie.IERelation");
    Type tCount = Types.getType(cas, "de.daltalia.mk.kallimachos.ie.IECount");
    // Looked up once, outside the loop, because every relation's target is read with it.
    Feature fPostprocessing = tEntity.getFeatureByBaseName(SimpleIEAlgorithm.IEENTITY_FEATURE_POSTPROCESSING);
    
    for (AnnotationFS relation : cas.getAnnotationIndex(tRelation))
    {
      AnnotationFS from = (AnnotationFS) relation.getFeatureValue(tRelation.getFeatureByBaseName(SimpleIEAlgorithm.IERELATION_FEATURE_FROM));
      AnnotationFS to = (AnnotationFS) relation.getFeatureValue(tRelation.getFeatureByBaseName(SimpleIEAlgorithm.IERELATION_FEATURE_TO));
      // Owlid and datatype are read through the entity type's features, so both ends must be
      // entities; for the Hb case of the tests this prints Hb (Hb) hasValue 12,5 [g/dl].
      String line = from.getCoveredText() + " (" + from.getFeatureValueAsString(tEntity.getFeatureByBaseName(SimpleIEAlgorithm.IEENTITY_FEATURE_OWLID)) + ") "
          + relation.getFeatureValueAsString(tRelation.getFeatureByBaseName(SimpleIEAlgorithm.IERELATION_FEATURE_LABEL)) + " "
          + to.getCoveredText() + " [" + to.getFeatureValueAsString(tEntity.getFeatureByBaseName(SimpleIEAlgorithm.IEENTITY_FEATURE_DATATYPE)) + "]";
      FeatureStructure postprocessing = to.getFeatureValue(fPostprocessing);
      // Null when the value has no postprocessing; otherwise its result is appended, as in [g/dl]
      // -> 12.5 for the comma-replacing script.
      if (postprocessing != null)
        line += " -> " + postprocessing.getFeatureValueAsString(postprocessing.getType().getFeatureByBaseName(SimpleIEAlgorithm.POSTPROCESSING_RESULT));
      System.out.println(line);
    }
    // One line per count, owlid = number, such as Anzahl = 2.
    for (AnnotationFS count : cas.getAnnotationIndex(tCount))
      System.out.println(count.getFeatureValueAsString(tCount.getFeatureByBaseName(SimpleIEAlgorithm.COUNT_OWLID)) + " = "
          + count.getFeatureValueAsString(tCount.getFeatureByBaseName(SimpleIEAlgorithm.COUNT_NUMBER)));
  }
}
