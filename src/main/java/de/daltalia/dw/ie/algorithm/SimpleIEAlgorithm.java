/*
 * Finds terminology attributes and their values in a UIMA CAS by regular-expression matching and
 * records them as IEEntity annotations linked by IERelation annotations. extract loads settings
 * from property strings stored in the ontology and segments the text when no Segment annotations
 * exist. Then, for each segment and each non-counter attribute, it locates a synonym and,
 * depending on the attribute type, attaches values, a negation or an existence marker. After all
 * segments are processed, counter attributes are tallied into IECount annotations, and Jython
 * scripts from postprocessing nodes then annotate or drop the found values. The distance and
 * nearest-value helpers reject annotations from different CASes, and the properties live in one
 * static field shared by all instances.
 */
package de.daltalia.dw.ie.algorithm;

import de.daltalia.dw.ie.terminology.AttributeType;
import de.daltalia.dw.ie.terminology.NodeType;
import de.daltalia.dw.ie.terminology.OWL_Util;
import de.daltalia.dw.ie.terminology.TerminologyUtils;
import de.daltalia.dw.jython.JythonUtil;
import de.daltalia.dw.segmentation.SimpleSegmentation;
import de.daltalia.dw.uima.types.Types;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * Holds no per-instance state, so a property load by one instance is seen by every other instance
 * through the static props field.
 */
public class SimpleIEAlgorithm implements IMedicalInformationExtractionAlgorithm
{  
  /**
   * Labels stored in a relation's DisplayLabel feature: hasValue links an attribute to a value,
   * isNegated links an attribute to a negation entity, and exists links a boolean attribute to
   * itself.
   */
  public static final String RELATION_LABEL_HAS_VALUE = "hasValue";
  public static final String RELATION_LABEL_NEGATION = "isNegated";
  public static final String RELATION_LABEL_EXISTS = "exists";
  
  /**
   * Feature base names of the IECount annotations written by handleCountAttributes.
   */
  public static final String COUNT_NUMBER = "number";
  public static final String COUNT_OWLID = "owlid";
  
  /**
   * Feature base names of the IEPostprocessing annotations written by postprocess.
   */
  public static final String POSTPROCESSING_DATATYPE = "datatype";
  public static final String POSTPROCESSING_RESULT = "result";
  
  
  /**
   * The datatype feature holds the attribute type, "value", "negation" or a number's unit,
   * depending on what the entity stands for.
   */
  public static final String IEENTITY_FEATURE_DATATYPE = "datatype";
  public static final String IEENTITY_FEATURE_OWLID = "owlid";
  public static final String IEENTITY_FEATURE_POSTPROCESSING = "postprocessing";

  /**
   * EntityFrom is always the attribute entity, because every call to
   * createRelationFromAttributeToValue passes the attribute first.
   */
  public static final String IERELATION_FEATURE_FROM = "EntityFrom";
  public static final String IERELATION_FEATURE_TO = "EntityTo";
  public static final String IERELATION_FEATURE_LABEL = "DisplayLabel";

  
  
  /**
   * A script returning this string is treated like one returning null: its postprocessing node
   * yields no result.
   */
  public static final String POSTPROCESSING_ABORT_VALUE = "@@@EXIT@@@";
  
  
  /**
   * Merged settings from the ontology, null until the first load; the keys read here are
   * preprocessing_splitter and initialize_cas.
   */
  private static Properties props = null;
  
  
  /**
   * Does nothing for null or empty text. The default splitter is a regex matching a period or a
   * line break, and a non-empty preprocessing_splitter property replaces it. It relies on props
   * being loaded first, as extract does.
   */
  public void preprocess(CAS cas) throws IOException
  {
    if (cas.getDocumentText() == null || cas.getDocumentText().equals("")) return;
    String splitter = "(\\.|\\n)";
    if (props != null)
    {
      String temp = props.getProperty("preprocessing_splitter");
      if (temp != null && !temp.equals(""))
        splitter = temp;
    }
    SimpleSegmentation.segmentize(cas, splitter);   
  }


  /**
   * Each string is parsed in java.util.Properties format and merged in list order, so a key
   * defined twice keeps its last value. A fresh Properties object replaces the old one before
   * parsing, so settings from an earlier ontology do not survive. If parsing fails, props keeps
   * only what was merged before the failure.
   */
  private void loadPropertiesFromTerminology(OWLOntology terminology)
  {
    List<String> properties = TerminologyUtils.getProperties(terminology);
    try
    {
      props = new Properties();
      for (String property : properties)
      {
        StringReader reader = new StringReader(property);
        Properties temp = new Properties();
        temp.load(reader);
        props.putAll(temp);
        reader.close();
      }
    }
    catch (IOException e)
    {
      System.err.println("could not load properties from terminology. "
          + "default values are used instead...");
    }    
  }


  @Override
  public void extract(CAS cas, OWLOntology ontology)
  {
    // Always reloads the properties from the given ontology.
    extract(cas, ontology, true);
  }
  
  /**
   * With alwaysInitialize false, properties from an earlier call are reused, even if they came
   * from another ontology.
   */
  public void extract(CAS cas, OWLOntology ontology, boolean alwaysInitialize)
  {
    if (props == null || alwaysInitialize)
      loadPropertiesFromTerminology(ontology);
    
    Type tSegment = Types.getType(cas, "de.daltalia.dw.segmentation.Segment");
    Type tIEEntity = Types.getType(cas, "de.daltalia.mk.kallimachos.ie.IEEntity");
    
    // When initialize_cas is exactly "true", all earlier annotations are discarded, segments
    // included, so the segmentation below runs again.
    String delete = props.getProperty("initialize_cas");
    if (delete != null && delete.equals("true"))
      initializeCas(cas);
    
    // Segmentation runs only when the CAS has no Segment annotations yet. An IOException from it
    // is printed, and extraction continues with whatever segments exist.
    if (cas.getAnnotationIndex(tSegment).size() < 1)
      try
      {
        preprocess(cas);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    
    for (Iterator<AnnotationFS> iterator = cas.getAnnotationIndex(tSegment).iterator(); iterator.hasNext();)
    {
      AnnotationFS segment = iterator.next();
      if (segment.getCoveredText() == null || segment.getCoveredText().equals(""))
        continue;
    
      // The attribute list is rebuilt for every segment.
      List<OWLClass> attributes = TerminologyUtils.getAllNodesFromTerminology(ontology).stream()
          .filter(node -> TerminologyUtils.getNodeTypeFromOWLClass(node, ontology) == NodeType.ATTRIBUTE)
          .collect(Collectors.toList());
      
      for (OWLClass attribute : attributes)
      {
        // Counter attributes are handled after all segments, by handleCountAttributes.
        if (TerminologyUtils.getAttributeTypeFromAttributeNode(attribute, ontology) == AttributeType.COUNTER)
          continue;
        List<String> synonyms = TerminologyUtils.getSynonymsForAttributeNode(attribute, ontology);
        
        AnnotationFS anno_attribute = null;
        // Synonyms are compiled as regular expressions, not as literal text. Only the first match
        // of the first matching synonym becomes the attribute entity. The entity is created
        // unindexed, so, except for boolean attributes, an attribute with no accepted value leaves
        // nothing in the indexes.
        for (String synonym : synonyms)
        {
          Pattern pattern = Pattern
              .compile(getWordBoundariesForFirstCharacter(synonym) + synonym + getWordBoundariesForLastCharacter(synonym));                
          Matcher matcher = pattern.matcher(segment.getCoveredText());
          
          if (matcher.find())
          {
            // Match offsets are relative to the segment text, so the segment's begin is added to
            // get document offsets.
            int begin = segment.getBegin() + matcher.start();
            int end = begin + matcher.group().length();
            
            anno_attribute = cas.createAnnotation(tIEEntity, begin, end);
            
            AttributeType attrType = TerminologyUtils.getAttributeTypeFromAttributeNode(attribute, ontology);
            anno_attribute.setFeatureValueFromString(tIEEntity.getFeatureByBaseName(IEENTITY_FEATURE_DATATYPE), attrType.toString());
            anno_attribute.setFeatureValueFromString(tIEEntity.getFeatureByBaseName(IEENTITY_FEATURE_OWLID), TerminologyUtils.getOWLIdFromNode(attribute, ontology));
            break;
          }
        }
        // If no synonym matches, the attribute is not considered in this segment. Any attribute
        // type not handled by the branches below leaves the entity unindexed.
        if (anno_attribute == null) continue;
        
        AttributeType attrType = TerminologyUtils.getAttributeTypeFromAttributeNode(attribute, ontology);
        // Variable attributes link every non-negated match of every possible value, not just the
        // nearest one. The attribute is indexed once, on its first accepted value; if all matches
        // are negated, nothing is indexed for this attribute in this segment.
        if (attrType == AttributeType.VARIABLE)
        {
          List<String> values = TerminologyUtils.getPossibleValuesForAttributeNode(attribute, ontology);
          
          boolean attribute_added = false;
          for (String value : values)
          {
            Pattern pattern = Pattern.compile(
                getWordBoundariesForFirstCharacter(value) + value + getWordBoundariesForLastCharacter(value));                
            Matcher matcher = pattern.matcher(segment.getCoveredText());
            while (matcher.find())
            {
              int begin = segment.getBegin() + matcher.start();
              int end = begin + matcher.group().length();
              AnnotationFS anno_value = cas.createAnnotation(tIEEntity, begin, end);
              anno_value.setFeatureValueFromString(tIEEntity.getFeatureByBaseName(IEENTITY_FEATURE_DATATYPE), "value");
              anno_value.setFeatureValueFromString(tIEEntity.getFeatureByBaseName(IEENTITY_FEATURE_OWLID), TerminologyUtils.getOWLIdFromNode(attribute, ontology));
              
              // A value counts as negated when a negation cue appears in its comma-delimited
              // clause. The returned entity serves only as a flag here and is never indexed.
              AnnotationFS negation = getNegation(anno_value, segment);
              if (negation == null)
              {
                if (!attribute_added)
                {
                  cas.addFsToIndexes(anno_attribute);
                  attribute_added = true;
                }
                cas.addFsToIndexes(anno_value);
                AnnotationFS relation = createRelationFromAttributeToValue(anno_attribute, anno_value, RELATION_LABEL_HAS_VALUE);
                cas.addFsToIndexes(relation);  
              }
            }
          }
        } else
        if (attrType == AttributeType.DATE)
        {
          // Date values are not checked for negation. All matches of all patterns compete, and
          // only the one nearest the attribute is linked, with ties settled by
          // getNearestAnnotation.
          List<String> values = TerminologyUtils.getPossibleValuesForAttributeNode(attribute, ontology);
          
          List<AnnotationFS> candidates = new LinkedList<>();
          for (String value : values)
          {            
            Pattern pattern = Pattern
                .compile(getWordBoundariesForFirstCharacter(value) + value + getWordBoundariesForLastCharacter(value));     
            Matcher matcher = pattern.matcher(segment.getCoveredText());
            while (matcher.find())
            {
              int begin = segment.getBegin() + matcher.start();
              int end = begin + matcher.group().length();
              AnnotationFS anno_value = cas.createAnnotation(tIEEntity, begin, end);
              anno_value.setFeatureValueFromString(tIEEntity.getFeatureByBaseName(IEENTITY_FEATURE_DATATYPE), "value");
              anno_value.setFeatureValueFromString(tIEEntity.getFeatureByBaseName(IEENTITY_FEATURE_OWLID), TerminologyUtils.getOWLIdFromNode(attribute, ontology));
              candidates.add(anno_value);
            }
          }
          AnnotationFS anno_value = getNearestAnnotation(anno_attribute, candidates);
          if (anno_value != null)
          {
            cas.addFsToIndexes(anno_attribute);
            cas.addFsToIndexes(anno_value);
            AnnotationFS relation = createRelationFromAttributeToValue(anno_attribute, anno_value, RELATION_LABEL_HAS_VALUE);
            cas.addFsToIndexes(relation);
          }
        } else
        if (attrType == AttributeType.NUMBER)
        {
          // Each unit gives a pattern of an integer or a decimal with point or comma, an optional
          // whitespace, then the unit. Without units an empty unit is used, so any free-standing
          // number matches.
          List<String> units = TerminologyUtils.getUnitOfNumberAttribute(attribute, ontology);
          if (units.size() < 1) units.add("");
          
          List<AnnotationFS> candidates = new LinkedList<>();
          for (String unit : units)
          {            
            Pattern pattern = Pattern
                .compile("\\b(\\d+([.,]\\d+)?)\\s?" + unit + getWordBoundariesForLastCharacter(unit));                
            Matcher matcher = pattern.matcher(segment.getCoveredText());
            while (matcher.find())
            {
              int begin = segment.getBegin() + matcher.start();
              // The entity covers only the number in group 1, not the unit: for "38,5 °C" with
              // unit "°C" it spans "38,5". The unit goes into the datatype feature instead.
              int end = begin + matcher.group(1).length();
              AnnotationFS anno_value = cas.createAnnotation(tIEEntity, begin, end);
              anno_value.setFeatureValueFromString(tIEEntity.getFeatureByBaseName(IEENTITY_FEATURE_DATATYPE), unit);
              anno_value.setFeatureValueFromString(tIEEntity.getFeatureByBaseName(IEENTITY_FEATURE_OWLID), TerminologyUtils.getOWLIdFromNode(attribute, ontology));
              candidates.add(anno_value);
            }
          }
          // Like dates, numbers ignore negation and keep only the nearest candidate.
          AnnotationFS anno_value = getNearestAnnotation(anno_attribute, candidates);
          if (anno_value != null)
          {
            cas.addFsToIndexes(anno_attribute);
            cas.addFsToIndexes(anno_value);
            AnnotationFS relation = createRelationFromAttributeToValue(anno_attribute, anno_value, RELATION_LABEL_HAS_VALUE);
            cas.addFsToIndexes(relation);
          }
        } else
        if (attrType == AttributeType.CHOICE)
        {
          // Each child node of a choice attribute is a possible answer, matched by its synonyms
          // plus its display name. The nearest match of each child is linked, so several children
          // can be linked in one segment. The value entity carries the child's owlid rather than
          // the attribute's.
          List<OWLClass> choices = TerminologyUtils.getChildren(attribute, ontology);
          
          boolean attribute_added = false;
          for (OWLClass choice : choices)
          {
            List<String> choice_synonyms = TerminologyUtils.getSynonymsForAttributeNode(choice, ontology);
            choice_synonyms.add(TerminologyUtils.getDisplayNameFromNode(choice, ontology));
            
            LinkedList<AnnotationFS> candidates = new LinkedList<>();
            for (String value : choice_synonyms)
            {
              Pattern pattern = Pattern
                  .compile(getWordBoundariesForFirstCharacter(value) + value + getWordBoundariesForLastCharacter(value));     
              Matcher matcher = pattern.matcher(segment.getCoveredText());
              while (matcher.find())
              {
                int begin = segment.getBegin() + matcher.start();
                int end = begin + matcher.group().length();
                AnnotationFS anno_value = cas.createAnnotation(tIEEntity, begin, end);
                anno_value.setFeatureValueFromString(tIEEntity.getFeatureByBaseName(IEENTITY_FEATURE_DATATYPE), "value");
                anno_value.setFeatureValueFromString(tIEEntity.getFeatureByBaseName(IEENTITY_FEATURE_OWLID), TerminologyUtils.getOWLIdFromNode(choice, ontology));
                candidates.add(anno_value);
              }
            }
            AnnotationFS anno_value = getNearestAnnotation(anno_attribute, candidates);
            if (anno_value != null)
            {
              AnnotationFS negation = getNegation(anno_value, segment);
              if (negation == null)
              {
                if (!attribute_added)
                {
                  cas.addFsToIndexes(anno_attribute);                  
                  attribute_added = true;
                }
                
                cas.addFsToIndexes(anno_value);
                AnnotationFS relation = createRelationFromAttributeToValue(anno_attribute, anno_value, RELATION_LABEL_HAS_VALUE);
                cas.addFsToIndexes(relation);
              }
            }
          }
        } else
        if (attrType == AttributeType.BOOLEAN)
        {
          // A boolean attribute is always indexed once its synonym is found. Without a negation it
          // gets an exists relation pointing to itself; otherwise it gets an isNegated relation to
          // the negation entity, which is then indexed as well.
          cas.addFsToIndexes(anno_attribute);
          
          AnnotationFS negation = getNegation(anno_attribute, segment);
          if (negation == null)
          {
            AnnotationFS relation = createRelationFromAttributeToValue(anno_attribute, anno_attribute, RELATION_LABEL_EXISTS);
            cas.addFsToIndexes(relation);
          }
          else
          {
            AnnotationFS relation = createRelationFromAttributeToValue(anno_attribute, negation, RELATION_LABEL_NEGATION);
            cas.addFsToIndexes(negation);
            cas.addFsToIndexes(relation);
          }
        }        
      }
    }
    // Counting runs before postprocessing, so counts include relations that postprocessing later
    // removes.
    handleCountAttributes(cas, ontology);
    postprocess(cas, ontology);
  }

  
  
  /**
   * cas.reset() clears the document text together with all feature structures, so the text is
   * saved and then restored.
   */
  private void initializeCas(CAS cas)
  {
    String text = cas.getDocumentText();
    cas.reset();
    cas.setDocumentText(text);
  }



  /**
   * For every relation except negations, looks up the postprocessing nodes of the From attribute's
   * terminology class and runs each node's script on the covered text of the To entity. A relation
   * whose attribute has no such nodes is left as it is.
   */
  private void postprocess(CAS cas, OWLOntology ontology)
  {
    Type tRelation = Types.getType(cas, "de.daltalia.mk.kallimachos.ie.IERelation");
    Type tEntity = Types.getType(cas, "de.daltalia.mk.kallimachos.ie.IEEntity");
    Type tPost = Types.getType(cas, "de.daltalia.mk.kallimachos.ie.IEPostprocessing");
    
    
    List<AnnotationFS> toDelete = new LinkedList<>();
    List<AnnotationFS> toKeep = new LinkedList<>();
    
    JythonUtil.initialize();
    for (Iterator<AnnotationFS> iterator = cas.getAnnotationIndex(tRelation).iterator(); iterator.hasNext();)
    {
      AnnotationFS relation = iterator.next();
      String label = relation.getFeatureValueAsString(tRelation.getFeatureByBaseName(IERELATION_FEATURE_LABEL));
      
      if (label.equals(RELATION_LABEL_NEGATION)) continue;
      
      AnnotationFS from = (AnnotationFS)
          relation.getFeatureValue(tRelation.getFeatureByBaseName(IERELATION_FEATURE_FROM));
      AnnotationFS to = (AnnotationFS)
          relation.getFeatureValue(tRelation.getFeatureByBaseName(IERELATION_FEATURE_TO));
      
      String attribute_owlid = from.getFeatureValueAsString(tEntity.getFeatureByBaseName(IEENTITY_FEATURE_OWLID));
      OWLClass attribute = OWL_Util.getClassForName(attribute_owlid, ontology);
      
      List<OWLClass> postproNodes = TerminologyUtils.getAssignedPostprocessingNodesForAttribute(attribute, ontology);      
      if (postproNodes.size() < 1) continue;
      
      String value_old = to.getCoveredText();
      
      boolean delete = true;
      for (OWLClass postNode : postproNodes)
      {
        String code = TerminologyUtils.getScriptOfPostprocessingNode(postNode, ontology);
        
        String result = null;
        try
        {
          // A script failure of any kind aborts the whole postprocessing with an
          // IllegalArgumentException, and none of the collected removals happen.
          result = JythonUtil.execute(value_old, code);
        }
        catch (Exception e)
        {
          throw new IllegalArgumentException("error in python code. perhaps you use python imports, "
              + "which is not allowed!", e);
        }
        // A null or abort result means this node yields nothing. If no node yields a result, the
        // value and the relation are removed, and so is the attribute unless another of its
        // relations is kept.
        if (result == null || result.equals(POSTPROCESSING_ABORT_VALUE))
          continue;
        delete = false;
        // Result annotations span the first character of the document rather than the value's
        // text. Each successful node overwrites the To entity's postprocessing feature, so the
        // feature ends up pointing at the last one, while every result annotation stays indexed.
        AnnotationFS postAnno = cas.createAnnotation(tPost, 0, 1);        
        postAnno.setFeatureValueFromString(tPost.getFeatureByBaseName(POSTPROCESSING_RESULT), result);
        
        // The result's datatype comes from the postprocessing node's own attribute type.
        AttributeType datatype = TerminologyUtils.getAttributeTypeFromAttributeNode(postNode, ontology);
        postAnno.setFeatureValueFromString(tPost.getFeatureByBaseName(POSTPROCESSING_DATATYPE), datatype.toString());
        
        to.setFeatureValue(tEntity.getFeatureByBaseName(IEENTITY_FEATURE_POSTPROCESSING), postAnno);
           
        cas.addFsToIndexes(postAnno);
      }       
      // Removal is deferred until after the loop, so the relation index is not changed while it is
      // being iterated.
      if (delete)
      {
        toDelete.add(from);
        toDelete.add(to);
        toDelete.add(relation);
      }
      else
        toKeep.add(from);
    }
    
    // An entity listed for removal survives if it is the From side of any kept relation.
    toDelete.stream().filter(anno -> !toKeep.contains(anno)).forEach(anno -> cas.removeFsFromIndexes(anno));
  }



  /**
   * For each counter attribute, counts relations anywhere in the CAS whose From entity carries the
   * owlid of the node the counter refers to, skipping isNegated relations. Every relation counts,
   * so a variable attribute linked to three values adds three. An IECount annotation is written
   * even when the count is zero.
   */
  private void handleCountAttributes(CAS cas, OWLOntology ontology)
  {
    Type tRelation = Types.getType(cas, "de.daltalia.mk.kallimachos.ie.IERelation");
    Type tEntity = Types.getType(cas, "de.daltalia.mk.kallimachos.ie.IEEntity");
    Type tCount = Types.getType(cas, "de.daltalia.mk.kallimachos.ie.IECount");
    
    
    List<OWLClass> countAttributes = TerminologyUtils.getAllNodesFromTerminology(ontology).stream()
        .filter(node -> TerminologyUtils.getNodeTypeFromOWLClass(node, ontology) == NodeType.ATTRIBUTE
        && TerminologyUtils.getAttributeTypeFromAttributeNode(node, ontology) == AttributeType.COUNTER)
        .collect(Collectors.toList());
    
    for (OWLClass counterAttribute : countAttributes)
    {
      int count = 0;
      
      OWLClass ref = TerminologyUtils.getReferredNodeForCounter(counterAttribute, ontology);
      String owlid = TerminologyUtils.getOWLIdFromNode(ref, ontology);
      
      for (Iterator<AnnotationFS> iterator = cas.getAnnotationIndex(tRelation).iterator(); iterator.hasNext();)
      {
        AnnotationFS relation = iterator.next();
        
        AnnotationFS from = (AnnotationFS) relation.getFeatureValue(tRelation.getFeatureByBaseName(IERELATION_FEATURE_FROM));
        String id_from = from.getFeatureValueAsString(tEntity.getFeatureByBaseName(IEENTITY_FEATURE_OWLID));
        
        String label = relation.getFeatureValueAsString(tRelation.getFeatureByBaseName(IERELATION_FEATURE_LABEL));
        
        if (owlid.equals(id_from) && !label.equals(RELATION_LABEL_NEGATION))
        {
          count++;
        }
      }      
      
      // Count annotations span [0,1) and store the number as a decimal string along with the
      // counter's own owlid.
      AnnotationFS countAnno = cas.createAnnotation(tCount, 0, 1);
      countAnno.setFeatureValueFromString(tCount.getFeatureByBaseName(COUNT_NUMBER), count + "");
      countAnno.setFeatureValueFromString(tCount.getFeatureByBaseName(COUNT_OWLID), TerminologyUtils.getOWLIdFromNode(counterAttribute, ontology));

      cas.addFsToIndexes(countAnno);
    }
  }




  /**
   * Returns the first negation cue found in the attribute's clause, or null. The clause grows from
   * the attribute's span forward to the next comma (inclusive) or the segment end, then backward
   * to the previous comma (inclusive) or the segment start.
   */
  public static AnnotationFS getNegation(AnnotationFS attribute, AnnotationFS segment)
  {
    CAS cas = segment.getCAS();
    Type tIEEntity = Types.getType(cas, "de.daltalia.mk.kallimachos.ie.IEEntity");
    
    String window = attribute.getCoveredText();
    // Starts at the attribute's own offset within the segment text. Throws when the attribute
    // begins before the segment.
    int window_start = attribute.getBegin() - segment.getBegin();
    if (window_start < 0)
      throw new IllegalArgumentException("attribute not in segment");
    int window_end = window_start + window.length();
    
    // Each loop reads one substring past its final check, so window_end and window_start are
    // stepped back once afterwards. For segment text "a, b c, d" and attribute "b" at offset 3,
    // the window grows to "b c," with window_end 7, then to ", b c," with window_start 1.
    while (!window.endsWith(",") && window_end <= segment.getCoveredText().length())
      window = segment.getCoveredText().substring(window_start, window_end++);
    window_end--;
    while (!window.startsWith(",") && window_start >= 0)
      window = segment.getCoveredText().substring(window_start--, window_end);
    window_start++;
    
    
    // The cues are German negation words: kein, keine, keines or keins, nicht, ohne Nachweis,
    // Beleg or Hinweis, and Ausschluss or Ausschluß.
    Pattern pattern = Pattern.compile(
        "\\b([Kk]eine?s?|[Nn]icht|[Oo]hne (Nachweis|Beleg|Hinweis)|Ausschlu(ss|ß))\\b");                
    Matcher matcher = pattern.matcher(window);
    
    while (matcher.find())
    {
      // The check looks at the whole window, not at the current match. When it holds, every cue is
      // skipped and the method returns null.
      if ((window.matches("(?i).*\\b(nicht|kein)\\b.*") && window.matches(".*\\bausschlu(ss|ß)\\b.*"))
          || window.matches("(?i).*\\bnicht\\b.*\\bauszuschlie(ß|ss)en\\b.*")
          || window.matches("(?i).*\\bnicht\\b.*\\bausgeschlo(ß|ss)en\\b.*"))  continue;
      
      int begin = segment.getBegin() + window_start + matcher.start();
      int end = begin + matcher.group().length();
      // The cue entity is created unindexed. A cue overlapping the attribute makes the distance
      // check throw and is skipped.
      AnnotationFS negation = cas.createAnnotation(tIEEntity, begin, end);
      try
      {
        calculateDistanceBetweenAnnotations(attribute, negation);
      }
      catch (Exception e)
      {
        continue;
      }
      negation.setFeatureValueFromString(tIEEntity.getFeatureByBaseName(IEENTITY_FEATURE_DATATYPE), "negation");
      return negation;
    }
    return null;
  }  
  
  
  
  
  /**
   * The relation spans from the earlier begin to the later end of the two entities; for attribute
   * [10,15) and value [20,24) that is [10,24). It is returned unindexed, and callers add it to the
   * indexes.
   */
  private static AnnotationFS createRelationFromAttributeToValue(AnnotationFS attribute, AnnotationFS value, String label)
  {
    CAS cas = attribute.getCAS();
    Type tIERelation = Types.getType(cas, "de.daltalia.mk.kallimachos.ie.IERelation");
    AnnotationFS relation = cas.createAnnotation(tIERelation,
        Math.min(attribute.getBegin(), value.getBegin()),
        Math.max(attribute.getEnd(), value.getEnd()));
    relation.setFeatureValue(tIERelation.getFeatureByBaseName(IERELATION_FEATURE_FROM), attribute);
    relation.setFeatureValue(tIERelation.getFeatureByBaseName(IERELATION_FEATURE_TO), value);
    relation.setFeatureValueFromString(tIERelation.getFeatureByBaseName(IERELATION_FEATURE_LABEL), label);

    return relation;
  }



  
  /**
   * Returns a signed gap: zero or negative when the value ends at or before the attribute's begin,
   * zero or positive otherwise. For attribute [10,15), value [3,8) gives 8-10 = -2 and value
   * [18,20) gives 18-15 = 3. Any overlap, including a value inside, around or equal to the
   * attribute, throws.
   */
  public static int calculateDistanceBetweenAnnotations(AnnotationFS attribute, AnnotationFS value)
  {
    if (attribute.getCAS() != value.getCAS())
      throw new IllegalArgumentException("attribute and value not in same cas!");
    if ((value.getBegin() < attribute.getEnd() && value.getBegin() >= attribute.getBegin()))
      throw new IllegalArgumentException("annotations are intersecting");
    if ((value.getEnd() <= attribute.getEnd() && value.getEnd() > attribute.getBegin()))
      throw new IllegalArgumentException("annotations are intersecting");
    if ((value.getBegin() < attribute.getBegin() && value.getEnd() > attribute.getEnd()))
      throw new IllegalArgumentException("annotations are intersecting");
    if (value.getEnd() <= attribute.getBegin())
      return value.getEnd() - attribute.getBegin();
    else
      return value.getBegin() - attribute.getEnd();
  }
  

  
  
  /**
   * Picks the value with the smallest absolute gap, skipping values that overlap the attribute,
   * and returns null when the list is empty or every value overlaps. On equal gaps, a value after
   * the attribute beats one before it: attribute [10,15) with values [0,5) (gap -5) and [20,25)
   * (gap 5) yields [20,25) in either order. Among ties on the same side, the later list entry
   * wins.
   */
  public static AnnotationFS getNearestAnnotation(AnnotationFS attribute, List<AnnotationFS> values)
  {
    int min_distance = Integer.MAX_VALUE;
    AnnotationFS res = null;
    for (AnnotationFS value : values)
    {
      // A value from another CAS throws instead of being skipped, since this check sits outside
      // the try.
      if (attribute.getCAS() != value.getCAS())
        throw new IllegalArgumentException("attribute and value not in same cas!");
      try
      {
        int d = calculateDistanceBetweenAnnotations(attribute, value);
        if (Math.abs(d) <= Math.abs(min_distance))
          if (min_distance <= 0 || d >= 0 || Math.abs(d) != Math.abs(min_distance))
          {
            min_distance = d;
            res = value;
          }
      }
      catch (Exception e)
      {
        // values intersecting the attribute are skipped
      }
    }    
    return res;    
  }
  
  
  
  
  /**
   * Calculate the word boundaries for the regular expression depending on the last character of the
   * regular expression, so that it can end without an word boundary if not needed.
   * 
   * @param regex
   * @return The corresponding word boundary or NOTHING
   */
  public static String getWordBoundariesForLastCharacter(String regex)
  {
    // Only ASCII letters and digits count here: a trailing "C" gives \b, while a trailing "°" or
    // ")" gives nothing. An empty string yields \b.
    if (regex.length() > 0)
    {
      if (regex.substring(regex.length()-1).matches("([a-zA-Z]+|\\d+)"))
        return "\\b";
      else
        return "";
    } else
      return "\\b";
  }
  
  /**
   * Calculate the word boundaries for the regular expression depending on the first character of the
   * regular expression, so that it can start without an word boundary if not needed.
   * 
   * @param regex
   * @return The correspondent word boundary or NOTHING
   */
  public static String getWordBoundariesForFirstCharacter(String regex)
  {
    // Same rule for the first character: "Temperatur" gets a leading \b, while a pattern starting
    // with "(" or "[" gets none.
    if (regex.length() > 0)
    {
      if (regex.substring(0,1).matches("([a-zA-Z]+|\\d+)"))
        return "\\b";
      else
        return "";
    } else
      return "\\b";
  }
}
