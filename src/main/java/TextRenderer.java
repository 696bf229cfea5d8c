/*
 * Base class for pluggable text drawing. Subclasses must implement drawText. The other methods
 * give line placement, metrics from the style's font (or the device default), wrapping through
 * TextUtil, and an optional background repaint for opaque renderers. TextItem calls setStyle from
 * loadStyle before it uses any of these.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public abstract class TextRenderer {
  
  protected transient Style style;
  
  public void setStyle( Style style ) {
    this.style = style;
  }
  
  public boolean isOpaque() {
    return false;
  }
  
  /**
   * The default renderer is not opaque, so this does nothing unless a subclass overrides isOpaque.
   */
  public void paintBackground( Animatable item, long currentTime, Region repaintRegion ) {
    if (isOpaque() ) {
      item.paintRegion( repaintRegion, 0, 0, item.width, item.height );
    }
  }
  
  public void drawTextLines( String[] lines, int color, int textX, int textY, int startX, int endX, int lineHeight,  int width, int alignment, Graphics g  ) {
    boolean alignRight = false;
    boolean alignCenter = false;
    int centerX = 0;
    // LAYOUT_CENTER is LAYOUT_LEFT | LAYOUT_RIGHT (3), so it must be tested before RIGHT or
    // centered text would match right. A Graphics anchor such as BOTTOM | LEFT (36) has neither
    // bit and falls through to left alignment.
    if ( (alignment & Item.LAYOUT_CENTER) == Item.LAYOUT_CENTER ) 
    {
      alignCenter = true;
      // Right-aligned lines anchor at endX and centered lines at centerX; only left-aligned lines
      // use textX, so only they see the first-line x.
      centerX = startX + (endX - startX) / 2;
    } 
    else if ( (alignment & Item.LAYOUT_RIGHT) == Item.LAYOUT_RIGHT ) 
    {
      alignRight = true;
    }
    
    for ( int i = 0;  i < lines.length; i++ ) {
      String line = lines[ i ];
      if ( alignRight ) {
        drawText( line, color, endX, textY, Graphics.BOTTOM|Graphics.RIGHT, g );
      } else if ( alignCenter ) {
        drawText( line, color, centerX, textY, Graphics.BOTTOM|Graphics.HCENTER, g );
      } else {
        drawText( line, color, textX, textY, Graphics.BOTTOM|Graphics.LEFT, g );
      }
      // following lines start at the left border
      textX = startX;
      textY += lineHeight;
    }
  }
  
  public abstract void drawText( String text, int color, int textX, int textY, int anchor, Graphics g  );
  
  public void onShow() {
    // nothing to do here
  }

  public void onHide() {
   // nothing to do here
  }
  
  public int getTextWidth( String line ) {
    return getFont().stringWidth(line);
  }
  
  public int getTextHeight() {
    return getFont().getHeight();
  }
  
  /**
   * Falls back to the default font when there is no style or the style has no font.
   */
  protected Font getFont() {
    if ( this.style != null  &&  this.style.font != null ) {    
      return this.style.font;
    } else {
      return Font.getDefaultFont();
    }
  }
  
  public String[] wrapText( String text, Font font, int firstLineWidth, int lineWidth ) {
    return TextUtil.wrap(text, font, firstLineWidth, lineWidth);
  }
}
