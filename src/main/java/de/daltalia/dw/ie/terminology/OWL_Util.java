package de.daltalia.dw.ie.terminology;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLOntology;

public class OWL_Util
{
  /**
   * @return The class of the ontology with the given OWL id, or null
   */
  public static OWLClass getClassForName(String name, OWLOntology ontology)
  {
    return ontology.classesInSignature()
        .filter(node -> TerminologyUtils.getOWLIdFromNode(node, ontology).equals(name))
        .findFirst().orElse(null);
  }
}
