package de.daltalia.dw.segmentation;

import de.daltalia.dw.uima.types.Types;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;

public class SimpleSegmentation
{
  public static void segmentize(CAS cas, String splitter)
  {
    Type tSegment = Types.getType(cas, "de.daltalia.dw.segmentation.Segment");
    String text = cas.getDocumentText();
    
    // A segment is the text between two matches of the splitter, the delimiters belong to none.
    int begin = 0;
    Matcher matcher = Pattern.compile(splitter).matcher(text);
    while (matcher.find())
    {
      cas.addFsToIndexes(cas.createAnnotation(tSegment, begin, matcher.start()));
      begin = matcher.end();
    }
    // the text after the last delimiter
    cas.addFsToIndexes(cas.createAnnotation(tSegment, begin, text.length()));
  }
}
