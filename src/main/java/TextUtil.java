/*
 * Static helpers that break strings into lines. split cuts at one character; wrap splits at line
 * breaks, then wrapLine fits each paragraph to pixel widths, breaking after spaces or tabs where
 * it can. Only the first line may use firstLineWidth; every later line uses lineWidth.
 */
import javax.microedition.lcdui.Font;

public final class TextUtil {

  /**
   * Each splitter ends a piece, so "a,,b" gives "a", "", "b" and a trailing splitter yields a
   * trailing empty string. Text with no splitter comes back unchanged in a one-element array.
   */
  public static String[] split( String txt, char splitter ) {
    char[] textChars = txt.toCharArray();
    int last = 0;
    ObjectList lines = null;
    for (int i = 0; i < textChars.length; i++) {
      char charAt = textChars[ i ];
      if (charAt == splitter) {
        if (lines == null) {
          lines = new ObjectList();
        }
        lines.add( new String( textChars, last, i - last  ) );
        last = i + 1;
      }
    }
    if ( lines == null ) {
      return new String[] {txt};
    }
    lines.add( new String( textChars, last, textChars.length - last  ) );
    String[] array = new String[ lines.size() ];
    return (String[]) lines.toArray( array );
  }
  
  public static String[] wrap( String txt, Font font, int firstLineWidth, int lineWidth )
  {
    // A width of zero or less disables wrapping and returns the text as a single line.
    if (firstLineWidth <= 0 || lineWidth <= 0) {
      return new String[] { txt };
    }
    boolean includesLineBreaks = (txt.indexOf('\n') != -1);
    int txtWidth = font.stringWidth(txt);
    if (txtWidth <= firstLineWidth && !includesLineBreaks ) {
      // no line breaks here:
      return new String[] { txt };
    } 
    ObjectList lines = new ObjectList();
    if ( !includesLineBreaks ) {
      wrapLine(txt, font, txtWidth, firstLineWidth, lineWidth, lines );
    } else {
      // we have to split paragraphs:
      char[] textChars = txt.toCharArray();
      int last = 0;
      char charAt = ' ';
      int paragraphCount = 0;
      for (int i = 0; i < textChars.length; i++) {
        charAt = textChars[ i ];
        // A "\r\n" pair counts as one break; the "\n" is skipped further down. A lone '\r' is not
        // a break.
        boolean isLineBreak = ( charAt == '\r' && i < textChars.length - 1 && textChars[ i + 1 ] == '\n');
        // use line breaks as hints where the lines can be wrapped.
        if (charAt == '\n' || i == textChars.length - 1 || isLineBreak) {
          paragraphCount++;
          String line = null;
          // At the last character the line includes it unless it is a newline. For "ab\ncd": "ab"
          // at the '\n' (index 2), then "cd" at index 4.
          if ( i == textChars.length - 1 && charAt != '\n' ) {
            line = new String( textChars, last, i + 1 - last  );
          } else {
            line = new String( textChars, last, i - last  );
          }
          // now check the width again:
          int width = font.stringWidth(line);
          if (width <= firstLineWidth) {
            lines.add( line );
          } else {
            wrapLine(line, font, width, firstLineWidth, lineWidth, lines );
          }
          if (isLineBreak) {
            i++;
          }
          last = i + 1;
          // Every paragraph after the first uses the normal line width.
          firstLineWidth = lineWidth;
        }
      }
      // If the text ends with a newline and had more than one paragraph, an empty last line is
      // added.
      if (paragraphCount > 1 && charAt == '\n' ) {
        // add empty line:
        lines.add( "" );
      }
    }
    String[] array = new String[ lines.size() ];
    return (String[]) lines.toArray( array );
  }

  /**
   * Adds the wrapped lines to the given list, always ending with the remainder after the last
   * break. A line longer than the width with no space or tab is broken inside the word.
   */
  public static void wrapLine( String txt, Font font, int txtWidth, int firstLineWidth, int lineWidth, ObjectList lines  )
  {
    char[] textChars = txt.toCharArray();
    int last = 0;
    int lastSpaceIndex = -1;
    int lastSpaceWidth = 0;
    int maxWidth = firstLineWidth;
    char charAt;
    int width = 0;
    
    for (int i = 0; i < textChars.length; i++) 
    {
      charAt = textChars[ i ];
      width += font.charWidth( charAt );
      if ( charAt == '\n') {
        // use line breaks as hints where the lines can be wrapped.
        lines.add( new String( textChars, last, i - last ) );
        lastSpaceIndex = -1;
        last = i + 1;
        width = 0;
        maxWidth = lineWidth;
        i = last;
      }
      else if (width > maxWidth && i > 0) {
        // An overflowing space or tab ends the line just before it and is itself dropped.
        if (charAt == SPACE || charAt == TAB  ) {
          lines.add( new String( textChars, last, i - last  ) );
          last = i + 1;
          width = 0;
          lastSpaceIndex = -1;
        } else {
          if ( lastSpaceIndex == -1) {
            // could not wrap at word boundary:
            if (i > last) {
              // The character that did not fit is left for the next line: after i-- the loop
              // increments i and reaches it again with width 0. A single character wider than the
              // line (i == last) stays alone on its line.
              i--; // -> go back by a character, as the current character does not fit anymore.
            }
            lines.add( new String( textChars, last, i + 1 - last ) );
            last = i + 1;
            width = 0;
          } else {
            // wrap at word boundary:
            width -= lastSpaceWidth;
            lines.add( new String( textChars, last, lastSpaceIndex - last ) );
            last = lastSpaceIndex + 1;
            lastSpaceIndex = -1;
          }
        }
        // After the first break, all lines use lineWidth.
        maxWidth = lineWidth;
      }
      else if (charAt == SPACE || charAt == TAB )
      {
        lastSpaceIndex = i;
        lastSpaceWidth = width;
      }
    }
      lines.add( new String( textChars, last, textChars.length - last  ) );
  }

  private static final char SPACE = ' ';

  private static final char TAB = '\t';
  
}
