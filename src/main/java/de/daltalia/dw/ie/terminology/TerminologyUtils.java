/*
 * Reads the nodes of a terminology ontology through annotation assertions whose property IRI is
 * NAMESPACE plus a local name such as synonym, value, unit or script. getAnnotationValues selects
 * a node's assertions for one property, getLiterals keeps the literal values as strings, and
 * getNodes keeps IRI values as classes. Each public getter passes its local name to one of these
 * and returns either the whole list or its first entry. getProperties reads annotations on the
 * ontology itself rather than on a node, while the id and the display name come from the IRI and
 * rdfs:label.
 */
package de.daltalia.dw.ie.terminology;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotationAssertionAxiom;
import org.semanticweb.owlapi.model.OWLAnnotationValue;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom;
import org.semanticweb.owlapi.vocab.OWLRDFVocabulary;

/**
 * Reads a terminology: an ontology whose nodes are named classes, described by annotation
 * properties in the namespace below.
 */
public class TerminologyUtils
{
  /**
   * Property IRIs are this prefix followed by the local name, so an annotation under any other
   * namespace is never read.
   */
  private static final String NAMESPACE = "http://daltalia.de/dw/terminology#";
  
  
  private static Stream<OWLAnnotationValue> getAnnotationValues(OWLClass node, OWLOntology ontology, IRI property)
  {
    // Only assertions whose subject is the node's IRI are found; values of all other properties
    // are dropped here.
    return ontology.annotationAssertionAxioms(node.getIRI())
        .filter(axiom -> axiom.getProperty().getIRI().equals(property))
        .map(OWLAnnotationAssertionAxiom::getValue);
  }
  
  // The lists are modifiable, callers add to them.
  private static List<String> getLiterals(OWLClass node, OWLOntology ontology, String property)
  {
    // asLiteral is empty for an IRI value, so such a value is skipped instead of causing a
    // failure.
    return getAnnotationValues(node, ontology, IRI.create(NAMESPACE + property))
        .flatMap(value -> value.asLiteral().stream())
        .map(OWLLiteral::getLiteral)
        .collect(Collectors.toCollection(ArrayList::new));
  }
  
  private static List<OWLClass> getNodes(OWLClass node, OWLOntology ontology, String property)
  {
    // The reverse of getLiterals: literal values are skipped, and the data factory builds a class
    // for any IRI, whether or not the ontology declares it.
    return getAnnotationValues(node, ontology, IRI.create(NAMESPACE + property))
        .flatMap(value -> value.asIRI().stream())
        .map(iri -> ontology.getOWLOntologyManager().getOWLDataFactory().getOWLClass(iri))
        .collect(Collectors.toCollection(ArrayList::new));
  }
  
  
  public static List<String> getProperties(OWLOntology terminology)
  {
    // Each literal comes back unparsed, as in initialize_cas=true.
    return terminology.annotations()
        .filter(annotation -> annotation.getProperty().getIRI().equals(IRI.create(NAMESPACE + "properties")))
        .flatMap(annotation -> annotation.getValue().asLiteral().stream())
        .map(OWLLiteral::getLiteral)
        .collect(Collectors.toCollection(ArrayList::new));
  }
  
  public static List<OWLClass> getAllNodesFromTerminology(OWLOntology ontology)
  {
    return ontology.classesInSignature().collect(Collectors.toCollection(ArrayList::new));
  }
  
  /**
   * @return The node type, or null for a node without one (a choice or a postprocessing node)
   */
  public static NodeType getNodeTypeFromOWLClass(OWLClass node, OWLOntology ontology)
  {
    List<String> types = getLiterals(node, ontology, "nodeType");
    // Only the first of several values counts, and valueOf throws IllegalArgumentException for
    // text that is not exactly a constant name, such as lowercase attribute.
    return types.isEmpty() ? null : NodeType.valueOf(types.get(0));
  }
  
  public static AttributeType getAttributeTypeFromAttributeNode(OWLClass node, OWLOntology ontology)
  {
    List<String> types = getLiterals(node, ontology, "attributeType");
    // Same rule as for the node type: first value only, null when absent, an exception for unknown
    // text.
    return types.isEmpty() ? null : AttributeType.valueOf(types.get(0));
  }
  
  public static List<String> getSynonymsForAttributeNode(OWLClass node, OWLOntology ontology)
  {
    return getLiterals(node, ontology, "synonym");
  }
  
  public static List<String> getPossibleValuesForAttributeNode(OWLClass node, OWLOntology ontology)
  {
    // The strings are returned as written; the tests store regular expressions such as
    // links|rechts here.
    return getLiterals(node, ontology, "value");
  }
  
  public static List<String> getUnitOfNumberAttribute(OWLClass node, OWLOntology ontology)
  {
    // Empty for an attribute without a unit, as for Alter in the tests.
    return getLiterals(node, ontology, "unit");
  }
  
  public static List<OWLClass> getAssignedPostprocessingNodesForAttribute(OWLClass node, OWLOntology ontology)
  {
    return getNodes(node, ontology, "postprocessing");
  }
  
  public static String getScriptOfPostprocessingNode(OWLClass node, OWLOntology ontology)
  {
    List<String> scripts = getLiterals(node, ontology, "script");
    // Null rather than an exception when the node has no script.
    return scripts.isEmpty() ? null : scripts.get(0);
  }
  
  public static OWLClass getReferredNodeForCounter(OWLClass node, OWLOntology ontology)
  {
    List<OWLClass> nodes = getNodes(node, ontology, "refersTo");
    // Only the first refersTo target is used, and the result is null when there is none.
    return nodes.isEmpty() ? null : nodes.get(0);
  }
  
  /**
   * @return The part of the node's IRI after "#"
   */
  public static String getOWLIdFromNode(OWLClass node, OWLOntology ontology)
  {
    String iri = node.getIRI().toString();
    // Without a '#', lastIndexOf gives -1 and the whole IRI is returned; for the test node :Hb the
    // result is Hb.
    return iri.substring(iri.lastIndexOf('#') + 1);
  }
  
  /**
   * @return The rdfs:label of the node, or its OWL id where it has none
   */
  public static String getDisplayNameFromNode(OWLClass node, OWLOntology ontology)
  {
    // The first literal label wins, whatever its language tag; the fallback id is computed even
    // when a label exists.
    return getAnnotationValues(node, ontology, OWLRDFVocabulary.RDFS_LABEL.getIRI())
        .flatMap(value -> value.asLiteral().stream())
        .map(OWLLiteral::getLiteral)
        .findFirst().orElse(getOWLIdFromNode(node, ontology));
  }
  
  /**
   * @return The direct named subclasses of the node, for a CHOICE attribute its choices
   */
  public static List<OWLClass> getChildren(OWLClass node, OWLOntology ontology)
  {
    // Only subclass axioms that name this node as the superclass count, so SubClassOf(:Rund :Herd)
    // makes Rund a child of Herd; anonymous subclass expressions are skipped.
    return ontology.subClassAxiomsForSuperClass(node)
        .map(OWLSubClassOfAxiom::getSubClass)
        .filter(child -> !child.isAnonymous())
        .map(OWLClassExpression::asOWLClass)
        .collect(Collectors.toCollection(ArrayList::new));
  }
}
