/*
 * Holds one widget's look and layout: insets, stretch, span, gaps, maximum length, font, borders,
 * and a color that comes from a value source or a default. Further properties sit in two parallel
 * arrays, keys and values, and each typed getter finds a key by a linear scan. A getter returns
 * null when the arrays are absent or the key is not present.
 */
import javax.microedition.lcdui.Font;

public class Style {
  public static final Boolean TRUE = Boolean.TRUE;
  public static final Boolean FALSE = Boolean.FALSE;
  
  public transient String name;
  
  public Widget border;
  public Renderable lineBorder;
  
  public Font font;
  public int defaultValue;
  public ValueSource valueSource;
  public int stretchX;
  public int spanX;
  public int stretchY;
  public int spanY;
  public int gapX;
  public int gapY;
  public int left;
  public int right;
  public int top;
  public int bottom;
  public int maxLength;
  
  /**
   * keys[i] names values[i], so values must be at least as long as keys. Only the first match is
   * found, so a later duplicate key is never read.
   */
  private short[] keys;
  private Object[] values;

  /**
   * Default style: zero insets; stretch, span and gaps of 1; maximum length 20; default value 0;
   * no font, borders or extra properties.
   */
  public Style() {
    this( 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 20, 0, null, null, null, null, null, null );
  }

  public Style(
    int left, int top, int right, int bottom, // 0 .. 3
    int stretchX, int stretchY, // 4 .. 5
    int spanX, int spanY, // 6 .. 7
    int gapX, int gapY, // 8 .. 9
    int maxLength, // 10
    int defaultValue, // 11
    Font font,  // 12
    Widget border, // 13
    Renderable lineBorder, // 14
    short[] keys, // 15
    Object[] values // 16
  ) 
  {
    // Delegates with a null value source, so resolveValue falls back to defaultValue.
    this( left, top, right, bottom, stretchX, stretchY, 
          spanX, spanY, gapX, gapY, maxLength, defaultValue, null,  // 11, 12
          font, border, lineBorder, keys, values );
  }
  
  public Style(
      int left, int top, int right, int bottom, // 0 .. 3
      int stretchX, int stretchY, // 4 .. 5
      int spanX, int spanY, // 6 .. 7
      int gapX, int gapY, // 8 .. 9
      int maxLength, // 10
      int defaultValue, // 11
      ValueSource valueSource, // 12
      Font font,  // 13
      Widget border, // 14
      Renderable lineBorder, // 15
      short[] keys, // 16
      Object[] values // 17
    ) 
    {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.stretchX = stretchX;
      this.stretchY = stretchY;
      this.spanX = spanX;
      this.spanY = spanY;
      this.gapX = gapX;
      this.gapY = gapY;
      this.maxLength = maxLength;
      this.defaultValue = defaultValue;
      this.valueSource = valueSource;
      this.font = font;
      this.border = border;
      this.lineBorder = lineBorder;
      
      this.values = values;
      this.keys = keys;
    }


/**
 * A missing key and a key stored with null both return null. Any other value is returned through
 * toString().
 */
public String getString( int key ) {
    short[] k = this.keys;
    if ( k == null ) return null;
    for ( int i = 0; i < k.length; ++i  ) {
      if ( k[i] == key ) {
        Object value = this.values[i];
        if (value != null) {
          return value.toString();
        }
        return null;
      }
    }
    return null;
  }

  public Object getObject( int key ) {
    short[] k = this.keys;
    if ( k == null ) return null;
    for ( int i = 0; i < k.length; ++i  ) {
      if ( k[i] == key ) {
        return this.values[i];
      }
    }
    return null;
  }

  /**
   * A ValueSource stored under the key is asked for its integer. Any other non-null object must be
   * an Integer, or the cast throws ClassCastException.
   */
  public Integer getInt( int key ) {
    short[] k = this.keys;
    if ( k == null ) return null;
    for ( int i = 0; i < k.length; ++i  ) {
      if ( k[i] == key ) {
        Object obj = this.values[i];
        if (obj instanceof ValueSource) {
          return ((ValueSource)obj).getInteger();
        }
        return (Integer) obj;
      }
    }
    return null;
  }

  /**
   * This and getBoolean cast the stored object, so a value of another type throws
   * ClassCastException.
   */
  public ValueSource getProvider( int key ) {
    short[] k = this.keys;
    if ( k == null ) return null;
    for ( int i = 0; i < k.length; ++i  ) {
      if ( k[i] == key ) {
        return (ValueSource) this.values[i];
      }
    }
    return null;
  }
  
  public Boolean getBoolean( int key ) {
    short[] k = this.keys;
    if ( k == null ) return null;
    for ( int i = 0; i < k.length; ++i  ) {
      if ( k[i] == key ) {
        return (Boolean) this.values[i];
      }
    }
    return null;
  }
  
  /**
   * Does nothing when there is no border.
   */
  public void updateBorder() {
    if (this.border != null) {
      this.border.onAttach();
    }
  }
  
  /**
   * A value source, when set, always wins over defaultValue. TextItem reads its text color this
   * way.
   */
  public int resolveValue() {
    if (this.valueSource != null) {
      return this.valueSource.getValue();
    } else {
      return this.defaultValue;
    }
  }
}
