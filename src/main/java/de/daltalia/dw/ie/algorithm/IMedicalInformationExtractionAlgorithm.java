package de.daltalia.dw.ie.algorithm;

import org.apache.uima.cas.CAS;
import org.semanticweb.owlapi.model.OWLOntology;

public interface IMedicalInformationExtractionAlgorithm
{
  /**
   * Finds the attributes of the terminology in the text of the CAS and writes them into the CAS
   * as annotations.
   */
  public void extract(CAS cas, OWLOntology ontology);
}
