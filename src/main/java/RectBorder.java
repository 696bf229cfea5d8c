/*
 * Paints a rectangle background and frame: the fill covers the whole area, then the frame is drawn
 * at the edge and repeated inward once per extra pixel of thickness, which is kept in the
 * inherited state field. Both colors are read from their value sources on the first draw and
 * cached from then on.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Solid fill background with solid border.
 */
public class RectBorder
extends Widget 
{

  private int fillColor;
  private ValueSource fillSource;
  private int strokeColor;
  private ValueSource strokeSource;
  private boolean resolved;
  
  public RectBorder( ValueSource fillSource, ValueSource strokeSource, int thickness ) {
    this.fillSource = fillSource;
    this.strokeSource = strokeSource;
    this.state = thickness;
    this.resolved = false;
  }
  
  /**
   * The first call copies both colors and drops the sources, so any later change to a source is
   * not seen. With the no-argument constructor the sources are null.
   */
  public void drawContent( int xOffset, int yOffset, int width, int height, Graphics g ) {
    if ( !this.resolved ) {
      this.fillColor = this.fillSource.getValue();
      this.strokeColor = this.strokeSource.getValue();
      this.resolved = true;
      this.fillSource = null;
      this.strokeSource = null;
    }
    
    g.setColor( this.fillColor );
    g.fillRect( xOffset, yOffset, width, height );
    // drawRect covers width + 1 by height + 1 pixels, so shrinking by one keeps the frame inside
    // the filled area.
    width--;
    height--;
    g.setColor( this.strokeColor );
    g.drawRect( xOffset, yOffset, width, height );
    // Each inner frame is inset by border on every side. For thickness 3 on a 20x10 area: outer
    // (0,0,19,9), then border 2 at (2,2,15,5), then border 1 at (1,1,17,7).
    if ( this.state > 1 ) {
      int border = this.state - 1;
      while (border > 0) {
        int doubleBorder = border << 1;
        g.drawRect( xOffset + border, yOffset + border, width - doubleBorder, height - doubleBorder);
        border--;
      }
    }
  }

  public RectBorder() {
  }

}
