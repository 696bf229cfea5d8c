/*
 * Draws an underline in one color along the bottom edge (y + height), then adds thickness - 1 more
 * lines stacked upward. thickness is inherited.
 */
import javax.microedition.lcdui.Graphics;

public class UnderlineBorder
extends Renderable
{
  private int color;

  public UnderlineBorder( int color, int thickness ) {
    this.color = color;
    this.thickness = thickness;
  }
  
  public void paint( int x, int y, int width, int height, Graphics g ) {
    g.setColor( this.color );
    y += height;
    int xRight = x + width;
    g.drawLine( x, y, xRight, y );
    if ( this.thickness > 1 ) {
      for ( int i = this.thickness - 1; i > 0; i--) {
        g.drawLine( x, y - i, xRight, y - i );
      }
    }
  }
  
  public UnderlineBorder() {
  }
  
}
