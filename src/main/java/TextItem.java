/*
 * A text widget that lays its text out as wrapped lines, as one line that may scroll, or as a skin
 * part. It then paints through a skin part, a TextRenderer or plain Graphics calls. loadStyle
 * fills color, font, skin, renderer, padding and scroll settings from a Style. layout uses those
 * to fix width, height, lines and the overflow state, and paintText and updateScroll read that
 * state. measureText and getLineHeight ask the skin first, then the renderer, then the font, so
 * layout and painting use the same metrics.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem
  extends Animatable 
{

  protected String text;
  protected String[] lines;
  protected int color;
  protected TextRenderer renderer;
  protected Font font;
  protected Skin skin;
  protected SkinPart skinPart;
  protected boolean scrollable;
  protected boolean overflowing; // = true if text is wider than available width.
  /**
   * Horizontal shift of scrolling text in pixels. It is 0 at rest and goes negative as the text
   * moves left.
   */
  protected int scrollOffset;
  /**
   * Full measured width of overflowing text. width itself is clamped to the available line width,
   * so this is the scroll bound.
   */
  private int textWidth;
  /**
   * In scroll mode 0, true while the text moves back right toward offset 0.
   */
  private boolean scrollingBack;
  protected boolean autoScroll = true;
  protected int scrollMode = 0;
  protected int scrollSpeed = 0;
  protected int paddingX;
  protected int paddingY;
  
  public TextItem( String name, String text ) {  
    this( name, text, 0 );
  }

  public TextItem( String name, String text, Style style ) {  
    this( name, text, 0, style );
  }

  public TextItem( String name, String text, int elementType ) {  
    this( name, text, elementType, null );
  }
  
  public TextItem( String name, String text, int elementType, Style style ) {  
    super( name, 0, elementType, style );
    this.text = text;
  }
  
  /**
   * Runs only when auto scroll is on and a scrollable single line overflows. Mode 0 goes back and
   * forth: with width 100, textWidth 150 and speed 10, the offset falls to -60 (the first value
   * where offset + textWidth < width), then climbs back to 0. Mode 1 moves left and restarts at
   * width once the text has fully left. Any other mode moves right and restarts at -textWidth once
   * past width.
   */
  public void updateScroll( long currentTime, Region repaintRegion ) {
    super.updateScroll(currentTime, repaintRegion);
    if ( this.autoScroll  &&  this.scrollable  && this.overflowing ) 
    {
      int nextScroll = this.scrollSpeed;
      if (this.scrollMode == 0 ) 
      {
        if ( this.scrollingBack) {
          this.scrollOffset += nextScroll;
          if ( this.scrollOffset >= 0 ) {
            this.scrollingBack = false;
          }
        } else {
          this.scrollOffset -= nextScroll;
          if ( this.scrollOffset + this.textWidth < this.width ) {
            this.scrollingBack = true;
          }
        }
      } else if ( this.scrollMode == 1 ){
        int newOffset = this.scrollOffset - nextScroll;
        if (newOffset + this.textWidth < 0 ) {
          newOffset = this.width;
        } 
        this.scrollOffset = newOffset;
      } else {
        int newOffset = this.scrollOffset + nextScroll;
        if (newOffset > this.width ) {
          newOffset = -this.textWidth;
        } 
        this.scrollOffset = newOffset;
      }
      // paint itself:
      paintRegion( repaintRegion, 0, 0, this.width, this.height );
    }
    // let the renderer paint something, eg animations
    if ( this.renderer != null ) {
      // Called on every update, scrolling or not, so a renderer can animate by itself.
      this.renderer.paintBackground(this, currentTime, repaintRegion);
    }
  }
   
  protected void resetScroll( Style newStyle ) {
    super.resetScroll(newStyle);

    // Text that does not overflow keeps its offset.
    if (this.overflowing) {
      this.scrollOffset = 0;
    }
  }
  
  protected void onHide() {
    if ( this.renderer != null ) {
      this.renderer.onHide();
    }
    super.onHide();
  }

  protected void onShow() {
    if ( this.renderer != null ) {
      this.renderer.onShow();
    }
    super.onShow();
  }
  
  public String getText() {
    return this.text;
  }
  
  public void setText( String text ) {
    setTextWithStyle(text, null);
  }
  
  public void setTextWithStyle( String text, Style newStyle ) {
    // The style is loaded before the text changes, so the relayout sees the new font, skin and
    // renderer together with the new text.
    if ( newStyle != null ) {
      loadStyle( newStyle );
    }
    this.text = text;
    if (text == null) {
      this.lines = null;
    }
    relayout();
  }
  
  /**
   * Caches the first font found: the style's font, else the device default. loadStyle overwrites
   * the cache with the style's font, which may be null, and a later call fills it again.
   */
  public Font getFont() {
    if (this.font == null ) {
      if ( this.style != null ) {
        this.font = this.style.font;
      }
      if (this.font == null) {
        this.font = Font.getDefaultFont();
      }
    }
    return this.font;
  }

  public void paintText( int xOffset, int yOffset, int leftBorder, int rightBorder, Graphics g  ) {
    if (this.text != null) {
      int clipX = 0;
      int clipY = 0;
      int clipWidth = 0;
      int clipHeight = 0;
      // Scrolling text is clipped to the item bounds so the shifted line cannot paint outside. The
      // old clip is saved here and put back on both return paths.
      boolean isClipped = (scrollable && overflowing);
      if (isClipped) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        g.clipRect(xOffset, yOffset, this.width, this.height);
      }
      // A skin part is placed by its left edge: shifted by scrollOffset when scrolling, else at
      // the middle of the borders for center alignment or at the right border for right alignment.
      // Padding is added after that.
      yOffset += this.paddingY;
      if (this.skinPart != null) {
        if (scrollable && overflowing) {
          xOffset += this.scrollOffset;
        } else if (this.centerAlign) {
          xOffset = leftBorder + (rightBorder - leftBorder) / 2;
        } else if (this.alignRight) {
          xOffset = rightBorder;
        }
        xOffset += this.paddingX;
        this.skinPart.draw(xOffset, yOffset, g);
        
        // restore clipping:
        if ( isClipped ) {
          g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        return;
      }
      
      // paint like a "normal" Item:
      yOffset += this.font.getHeight();
      g.setFont( this.font );
      g.setColor( this.color );
      int lineAdv = getLineHeight() + this.lineSpacing;
      // The center is computed from the borders before they get padding, so padding is added here
      // once.
      int centerX = 0;
      if (this.centerAlign) {
        centerX = leftBorder + ((rightBorder - leftBorder) / 2) + this.paddingX;
      }
      xOffset += this.paddingX;
      leftBorder += this.paddingX;
      rightBorder += this.paddingX;
      if (this.renderer != null) {
        if (scrollable && overflowing) {
          int x = xOffset + this.scrollOffset;
          // While scrolling, alignment is ignored and the line is drawn left-anchored at the
          // shifted x.
          this.renderer.drawTextLines( this.lines, this.color, x, yOffset, leftBorder, rightBorder, lineAdv, this.width,  Graphics.BOTTOM | Graphics.LEFT, g);
        } else {
          this.renderer.drawTextLines( this.lines, this.color, xOffset, yOffset, leftBorder, rightBorder, lineAdv, this.width, this.alignment, g);
        }
      } else {
        for (int i=0; i<this.lines.length; i++) {
          String entry = this.lines[i];
          int lineX = xOffset;
          int anchor;
          if (this.alignRight) {
            lineX = rightBorder;
            anchor = Graphics.BOTTOM | Graphics.RIGHT;
          } else if (this.centerAlign) {
            lineX = centerX;
            anchor = Graphics.BOTTOM | Graphics.HCENTER;
          } else {
            anchor = Graphics.BOTTOM | Graphics.LEFT;
          }
          // An overflowing line always starts at the left, shifted by scrollOffset, whatever the
          // alignment.
          if (this.overflowing) {
            anchor = Graphics.BOTTOM | Graphics.LEFT;
            lineX = xOffset + this.scrollOffset;
          }
          g.drawString(entry, lineX, yOffset, anchor);
          // Only the first line starts at xOffset; later lines start at the left border, which
          // matches the shorter first line allowed when wrapping.
          xOffset = leftBorder;
          yOffset += lineAdv;
        }
      }
      // restore clipping:
      if (isClipped) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
    }
  }
  
  /**
   * Measures with the skin if set, else the renderer, else the font. getLineHeight below uses the
   * same order.
   */
  public int measureText( String line ) {
    if (this.skin != null) {
      return this.skin.measureText(line);
    }
    if (this.renderer != null) {
      return this.renderer.getTextWidth( line );
    }
    return getFont().stringWidth(line);
  }
  
  public int getLineHeight() {
    if (this.skin != null) {
      return this.skin.getLineHeight();
    }
    if (this.renderer != null) {
      return this.renderer.getTextHeight();
    }
    return getFont().getHeight();
  }
  
  /**
   * Sets width, height and lines for the given widths; firstLineWidth applies only to the first
   * wrapped line. Null text gives a zero-size item with no lines. A skin with no part for this
   * text falls through to the font-based path.
   */
  protected void layout( int firstLineWidth, int lineWidth ) {
    if (this.text != null && this.font == null) {
      this.font = Font.getDefaultFont();
    }
    if (this.text == null) {
      this.height = 0;
      this.width = 0;
      this.lines = null;
      return;
    }
    else if (this.skin != null) {
      int alignment = Graphics.LEFT;
      if (this.centerAlign) {
        alignment = Graphics.HCENTER;
      } else if (this.alignRight) {
        alignment = Graphics.RIGHT;
      }
      this.skinPart = this.skin.getPart(this.text);
      if (this.skinPart != null) {
        // A scrollable skin part is measured as one line; a non-scrollable one wraps itself
        // through skinPart.layout.
        if (this.scrollable ) {
          this.height = this.skinPart.getHeight();
          int simulatedWidth = this.skinPart.getWidth();
          // Wider than available: width is clamped to lineWidth, while textWidth keeps the
          // full width as the scroll bound.
          if (simulatedWidth > lineWidth) {
            // need to use scrolling also for this skin part text:
            this.overflowing = true;
            this.textWidth = simulatedWidth;
            simulatedWidth = lineWidth;
            this.skinPart.setAlignment(Graphics.LEFT);
          } else {
            this.skinPart.setAlignment(alignment);
            this.overflowing = false;
          }
          this.width = simulatedWidth;
        } else {
          this.skinPart.layout(firstLineWidth, lineWidth, this.lineSpacing, alignment);
          this.height = this.skinPart.getHeight();
          this.width = this.skinPart.getWidth();
        }
        return;
      }
    }
    // Scrollable text stays one line. If it measures 180 with lineWidth 120, overflowing is set,
    // textWidth becomes 180 and width is clamped to 120; scrolling restarts moving left.
    if (this.scrollable) {
      this.lines = new String[] { this.text };
      int simulatedWidth = measureText(this.text);
      if (simulatedWidth > lineWidth) {
        this.overflowing = true;
        this.textWidth = simulatedWidth;
        this.scrollingBack = false;
        simulatedWidth = lineWidth;
      } else {
        this.overflowing = false;
      } 
      this.width = simulatedWidth;
      this.height = getLineHeight();
    } else {
      String[] wrapped;
      if (this.renderer != null) {
        wrapped = this.renderer.wrapText(this.text, this.font, firstLineWidth, lineWidth);
      } else {
        wrapped = TextUtil.wrap(this.text, this.font, firstLineWidth, lineWidth);
      }
      // Height counts spacing only between lines: 3 lines of height 12 with spacing 2 give 3 * 14
      // - 2 = 40. Width is that of the widest wrapped line.
      int lineAdv = getLineHeight() + this.lineSpacing;
      this.height = wrapped.length * lineAdv - this.lineSpacing;
      int maxWidth = 0;
      for (int i=0; i<wrapped.length; i++) {
        String line = wrapped[i];
        int width = measureText(line);
        if (width > maxWidth) {
          maxWidth = width;
        }
      }
      this.width = maxWidth;
      this.lines = wrapped;
    }
  }
  
  /**
   * Color, font, skin and renderer are replaced every time, and a missing skin or renderer clears
   * them. Padding and the scroll settings change only when their keys are present and otherwise
   * keep earlier values. A true value under key 150 turns scrolling off.
   */
  public void loadStyle(Style style) {
    super.loadStyle(style);
    this.color = style.resolveValue();
    this.font = style.font;
    String skinName = style.getString(38);
    if (skinName != null) {
      this.skin = Skin.forName(skinName);
    } else {
      this.skin = null;
      this.skinPart = null;
    }
    
    Integer margin = style.getInt(83);
    if (margin != null) {
      this.paddingX = margin.intValue();
    }
    margin = style.getInt(84);
    if (margin != null) {
      this.paddingY = margin.intValue();
    }
    TextRenderer txtRenderer = (TextRenderer) style.getObject(88);
    if (txtRenderer != null) {
      this.renderer = txtRenderer;
      // The renderer takes the style, so its default metrics use the style's font.
      txtRenderer.setStyle(style);
    } else {
      this.renderer = null;
    }
    Boolean bool = style.getBoolean(150);
    if ( bool != null ) {
      this.scrollable = !bool.booleanValue();
    }
    bool = style.getBoolean(253);
    if (bool != null) {
      this.autoScroll = bool.booleanValue();
    }
    Integer intValue = style.getInt(328);
    if (intValue != null) {
      this.scrollMode = intValue.intValue();
    }
    intValue = style.getInt(329);
    if (intValue != null) {
      this.scrollSpeed = intValue.intValue();
    }
    
  }
  

  /**
   * Element type 2 maps to "button", 1 to "a", and anything else to "p".
   */
  protected String getTagName()
  {
    if ( this.elementType == 2 ) {
      return "button";
    }
    else if ( this.elementType == 1 ) {
      return "a";
    }
    return "p";
  }
  
}
