/*
 * Lays out and paints a text with one optional image that sits left or right of the text, or above
 * or below it, and can pulse by growing and then shrinking. layout() works out the content size
 * and the image position (iconX, iconY) plus the text's vertical shift (iconShift), and
 * paintText() reuses those values to draw the image and move the text clear of it. loadStyle()
 * reads alignment, the image URL, offsets, pulse settings and the gap from the style.
 * updateScroll() advances the pulse and leaves the scaled pixels in scaledFrame for paintText(),
 * and resetScroll() starts the pulse over. Replacing the icon drops the cached pixels and frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * Displays a text and an optional single icon. <br>
 * The size of the icon determines the rectangle for displaying it - in addition
 * you can specify the position of the icon relative to the text via the style.
 *
 */
public class IconItem extends TextItem {

    /**
     * When null, layout() and paintText() fall through to plain text handling.
     */
    protected Image icon;
    /* Alignment of the icon */
    protected int iconAlign = Graphics.LEFT;
    /**
     * Read from style key 272; with fillWidth it stops a right icon from stretching the text to
     * full width and lets alignStart/alignEnd move the icon.
     */
    private boolean fitBounds;
    /* width and height of the current icon or image */
    protected int iconHeight, iconWidth, iconShift;
    /**
     * When false, the text is neither laid out with its normal size nor painted; only the icon
     * remains.
     */
    protected boolean iconVisible = true;
    /**
     * pulseAmount is the growth in percent at the peak step: size = w +
     * w*amount*step/(pulseSteps*100); with w=40, amount=20, steps=5, step 5 gives 40+4000/100=48
     * (integer arithmetic).
     */
    private int pulseAmount, pulseSteps = 5, pulseStep;
    /**
     * ARGB copy of the icon, filled on the first pulse tick and cleared whenever the icon changes.
     */
    private int[] pixels;
    private boolean pulseReversed;
    protected boolean pulseDone;
    /**
     * Holds {int[] rgb, Integer width}; the height is rgb.length / width.
     */
    protected Object[] scaledFrame;
    /* Image offset */
    protected int offsetY, offsetX;
    /**
     * Added to iconHeight only when the icon is above or below the text.
     */
    private int iconGap;
    /**
     * Position of the icon relative to the content origin, set by layout() and used by paintText()
     * and updateScroll().
     */
    protected int iconX, iconY;

    public IconItem(String text, Image icon) {
        this(null, text, icon, null);
    }

    public IconItem (String text, Image icon, Style style) {
        this (null, text, icon, style);
    }

    public IconItem(String name, String text, Image icon, Style style) {    
        super(name, text, 1, style);
        if (icon != null) {
            // setIcon() also invalidates, so it is skipped when there is no icon.
            setIcon(icon);
        }
    }
 
    protected String getTagName () {
        return "icon";
    }

    /* Text and icon */
    protected void layout(int firstLineWidth, int lineWidth) {

        if (icon == null) {
            super.layout(firstLineWidth, lineWidth);
            return;
        }
        iconWidth = icon.getWidth();
        iconHeight = icon.getHeight();
        /* icon image is positioned left or right and wrapped by the text */
        if (iconAlign == Graphics.LEFT || iconAlign == Graphics.RIGHT) {
            // From here iconWidth includes padding, so the text column paintText() skips is icon
            // plus padding.
            iconWidth += padding;
            int maxWidth = firstLineWidth - iconWidth;
            int maxLineWidth = lineWidth - iconWidth;
            /* Where is the text ? */
            if (iconVisible) {
                super.layout(maxWidth, maxLineWidth);
            } else {
                // With the text hidden, the item is just the icon's height and the text adds no
                // width.
                contentWidth = 0;
                contentHeight = iconHeight;
            }
            int extraY = 0;
            if (iconHeight > contentHeight) {
                /* the image is higher as the text */
                switch (layoutFlags & Item.LAYOUT_VCENTER) {
                    case Item.LAYOUT_VCENTER:
                    case 0:
                        // No vertical flag counts as centred; icon 30 high, text 20 high gives
                        // iconShift 5, lowering the text by 5.
                        iconShift = (iconHeight - contentHeight) / 2;
                        break;
                    case Item.LAYOUT_BOTTOM:
                        iconShift = iconHeight - contentHeight;
                        break;
                    case Item.LAYOUT_TOP:
                        iconShift = 0;
                }
                // The taller icon defines the item height; iconShift keeps the text aligned inside
                // it.
                contentHeight = iconHeight;
            } else if (contentHeight > iconHeight){
                iconShift = 0;
                /* image should be aligned to the text */
                switch (layoutFlags & Item.LAYOUT_VCENTER) {
                    case Item.LAYOUT_VCENTER:
                    case 0:
                        // Here the icon moves instead of the text; text 40 high, icon 16 high
                        // gives extraY 12. LAYOUT_TOP leaves it 0.
                        extraY = (contentHeight - iconHeight) / 2;
                        break;
                    case Item.LAYOUT_BOTTOM:
                        extraY = contentHeight - iconHeight;
                        break;
                }
            } else {
                iconShift = 0;
            }
            /* should the text fill the whole width ? */
            if (fillWidth && iconAlign == Graphics.RIGHT && !fitBounds) {
                /* set the width of this item to the maximum width */
                contentWidth = maxWidth;
            }
            // The icon column is added after the optional stretch, so a filled right-icon item
            // spans maxWidth plus the icon.
            contentWidth += iconWidth;

            /* Image positioning */
            int y = extraY, x = 0;

            if (iconAlign == Graphics.LEFT) {
                if (fitBounds && fillWidth) {
                    /* center the image */
                    if (alignStart) {
                        // Any space left in the line is halved; maxWidth 150, iconWidth 20,
                        // contentWidth 90 gives x = 80 >> 1 = 40.
                        x = (maxWidth + iconWidth - contentWidth) >> 1;
                    } else if (alignEnd) {
                        x = (maxWidth + iconWidth - contentWidth);
                    }
                }
            } else {
                /* position at right */
                x = maxWidth;
                // Before this check the icon starts right after the text area, at maxWidth.
                if (fitBounds && fillWidth) {
                    /* center the image */
                    if (alignStart) {
                        x -= (maxWidth + iconWidth - contentWidth) >> 1;
                    } else if (!alignEnd) {
                        x = contentWidth - iconWidth;
                    }
                }
            }
            /* Entfernung nach links */
            iconX = x;
            iconY = y;
        } else {
            /* The text is at top and the icon at bottom or on the other way round */
            iconHeight += iconGap;
            // Every alignment other than LEFT or RIGHT comes here, including the HCENTER|VCENTER
            // value set from style, which places the icon on top.
            if (iconVisible) { 
                super.layout(firstLineWidth, lineWidth);
            } else {
                contentHeight = contentWidth = 0;
            }
            // The total height is the text plus the icon plus the gap; iconWidth has no padding in
            // this branch.
            contentHeight += iconHeight;
            if (iconWidth > contentWidth) {
                contentWidth = iconWidth;
            }
            /* Where should the image be positioned? */
            int x = 0, y = 0;
            if (fillWidth) {
                // Centred over the whole first line; width 200 with a 32-wide icon gives x = 84.
                x = (firstLineWidth - iconWidth) >> 1;
            } else {
                x = (contentWidth - iconWidth) >> 1;
            }     
            // A bottom icon starts below the text; any other value keeps it at y 0, above the
            // text.
            if (iconAlign == Graphics.BOTTOM) {
                y += contentHeight - iconHeight;
            }
            /* Entfernung nach oben */
            iconX = x;
            iconY = y;
        }

    }

    public void paintText(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        if (icon != null) {
            // Style offsets move both icon and text; they are taken off again before the text is
            // handed to the superclass.
            int shiftX = x + offsetX, shiftY = y + offsetY;            
            Object[] frame = scaledFrame;
            // The scaled frame is drawn only while animated and the pulse is unfinished, otherwise
            // the plain image.
            boolean animating = (animated && frame != null && !pulseDone);            
            if (animating) {
                int[] rgb = (int[])frame[0];
                int width = ((Integer)frame[1]).intValue();
                int height = rgb.length / width;

                // Centring the scaled frame over the icon box makes it grow evenly on all sides; a
                // 48-wide frame over a 40-wide box starts 4 pixels further left.
                ColorUtil.drawRGB(rgb, shiftX + iconX + ((iconWidth - width) >> 1), shiftY + iconY + ((iconHeight - height) >> 1), width, height, true, g);
            } else {
                g.drawImage(icon, shiftX + iconX, shiftY + iconY, Graphics.TOP | Graphics.LEFT);
            }
            // check if text should be shifted:
            if (iconAlign == Graphics.LEFT) {
                // Moving leftBorder keeps wrapped lines clear of the icon column, and iconShift
                // lowers the text when the icon is taller.
                shiftX += iconWidth;
                leftBorder += iconWidth;
                shiftY += iconShift;
            } else if (iconAlign == Graphics.RIGHT) {
                rightBorder -= iconWidth;
                shiftY += iconShift;
            } else if (iconAlign == Graphics.TOP) {
                // A top icon pushes the text down by its height plus the gap; a bottom icon needs
                // no shift.
                shiftY += iconHeight;
            }
            x = shiftX - offsetX;
            y = shiftY - offsetY;
        }
        if (iconVisible) {
            super.paintText(x, y, leftBorder, rightBorder, g);
        }
    }

    public Image getIcon() {
        return this.icon;
    }

    public void loadStyle(Style style)
    {
        super.loadStyle(style);
        // position of the icon relative to the text
        Integer align = style.getInt(7);        
       
        // Style values 0 to 4 map to placements; any other value keeps the current alignment.
        if (align != null) {
            switch(align.intValue()) {
                case 0 :
                    iconAlign = Graphics.LEFT;
                    break;
                case 1 :
                    iconAlign = Graphics.RIGHT;
                    break;
                case 2 :
                    iconAlign = Graphics.TOP;
                    break;
                case 3 :
                    iconAlign = Graphics.BOTTOM;
                    break;
                case 4 :
                    iconAlign = Graphics.HCENTER | Graphics.VCENTER;
                    break;
            }
        }        
        Boolean bval = style.getBoolean(272);
        if (bval != null) {
            fitBounds = bval.booleanValue();
        }
                
        String iconURL = style.getString(6);
        if (iconURL != null) {            
            // URLs are resolved by the nearest enclosing resource resolver
            Animatable container = this;            
            Animatable parent = this.parent;            
            // Climbs the parents to the first ResourceResolver while container tracks its direct
            // child. If none is found, the URL is used unresolved.
            while ((parent != null) && !(parent instanceof ResourceResolver)) {                
                Animatable previous = container;
                container = parent;                
                parent = container.parent;
                if (parent == null) {
                    container = previous;
                    break;
                }
            }            
            if (parent instanceof ResourceResolver) {
                ResourceResolver resolver = (ResourceResolver) parent;                
                iconURL = resolver.resolve(iconURL, container);
            }
            /* Image laden */
            try {
                // The icon and its caches change only when an image loads; on null or IOException
                // the old icon stays.
                Image icon = AppContext.loadImage(iconURL, this, true);
                if (icon != null){
                    this.icon = icon;
                    pixels = null;
                    scaledFrame = null;
                }
            } catch (IOException e) {
            } 
        }
        Integer ival = style.getInt(82);
        if (ival != null) {
            offsetY = ival.intValue();
        }
        ival = style.getInt(81);
        if (ival != null) {
            offsetX = ival.intValue();
        }
        ival = style.getInt(60);
        if (ival != null) {
            pulseAmount = ival.intValue();
        }
        ival = style.getInt(61);
        if (ival != null) {
            pulseSteps = ival.intValue();
        }        
        // True sets anchor 0 and false sets 3; without the key the anchor is left alone.
        bval = style.getBoolean(111);        
        if (bval != null) {
            if (bval.booleanValue()) {
                anchor = 0;
            } else {
                anchor = 3;
            }
        }       
        ival = style.getInt(286);
        if (ival != null) {
            iconGap = ival.intValue();
        } else if (iconGap == 0) {
            iconGap = defaultIconGap;
        }        
    }
    
    public void setIcon (Image icon) {
        setIconWithAttributes(icon, null);
    }
    
    public void setIconWithAttributes(Image icon, Style style) {
        if (style != null) {
            // The style is applied first, so an icon loaded from its URL is then replaced by the
            // icon argument.
            loadStyle(style);
        }
        this.icon = icon;
        pixels = null;
        scaledFrame = null;
        invalidate();   
    }
    
    public void setIconAlign(int align) {        
        this.iconAlign = align;                
        // Only flags the layout; icon sizes are recomputed on the next layout() run.
        layoutValid = false;
    }
    
    public void updateScroll(long time, Region region) {
        super.updateScroll(time, region);       
        if (pulseAmount != 0) {
            // update pulse step
            if (pulseDone || icon == null) {
                // A finished pulse does nothing more until resetScroll() clears pulseDone.
                return;
            }
            int width = icon.getWidth();
            int height = icon.getHeight();
            // The icon's pixels are read once and every frame is scaled from them.
            if (pixels == null) {
                pixels = new int[width * height];
                icon.getRGB(pixels, 0, width, 0, 0, width, height);
            }
            int step = pulseStep;                       
            if (pulseReversed) {
                step--;
                // Counting back down to 0 ends the pulse and drops the frame so paintText()
                // returns to the plain image.
                if (step <= 0) {
                    pulseDone = true;
                    this.scaledFrame = null;
                    return;
                }
            } else {
                step++;
                if (step > pulseSteps) {
                    // Passing the peak only flips the direction, so the peak frame stays for one
                    // more tick; the next tick uses pulseSteps - 1.
                    pulseReversed = true;
                    return;
                }
            }
            pulseStep = step;
            int newWidth = width + ( width * pulseAmount * step ) / (pulseSteps * 100);
            int newHeight = height + ( height * pulseAmount * step ) / (pulseSteps * 100);
            int[] rgb = PixelResizer.resizePixels(newWidth, newHeight, width, width, height, pixels);
            Object[] frame = new Object[] {rgb, new Integer(newWidth) };

            // The repainted area is the larger of the old and new frames, so a shrinking frame
            // also erases the bigger one before it.
            Object[] previousFrame = scaledFrame;
            if (previousFrame != null) {
                int[] previousRgb = (int[])previousFrame[0];
                int previousWidth = ((Integer)previousFrame[1]).intValue();
                int previousHeight = previousRgb.length / previousWidth;
                if ( previousWidth > newWidth) {
                    newWidth = previousWidth;
                }
                if (previousHeight > newHeight) {
                    newHeight = previousHeight;
                }
            }
            this.scaledFrame = frame;
            paintInto(region, iconX + ((iconWidth - newWidth) >> 1), iconY + ((iconHeight - newHeight) >> 1), newWidth, newHeight );
        }
    }

    
    protected void resetScroll(Style style) {
        super.resetScroll(style);
        // Clearing these flags and the step restarts the pulse from the original size.
        pulseDone = false;
        pulseReversed = false;
        pulseStep = 0;
        scaledFrame = null;
    }
    
    public void setVisible(boolean visible) {
        iconVisible = visible;
        if (!visible) {
            // Dropping the wrapped lines together with layoutValid makes the text lay out again
            // for the new visibility.
            lines = null;
        }
        layoutValid = false;
    }
    
}
