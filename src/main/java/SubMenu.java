/*
 * A menu row that either runs its command or opens a popup of further rows beside it. When a popup
 * is present, layout reserves room for an arrow indicator. Painting draws the arrow and, while
 * expanded, places the popup inside the clip area and paints it. While collapsed, a soft key, or
 * the right arrow for a row with a popup, expands the popup or executes the command on release.
 * While expanded, keys go to the popup first, with number keys picking rows and the left arrow
 * closing it. setExpanded shows or hides the popup and resets its focus and scroll when closing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A submenu containing a list of sub menu items.
 *
 */
public class SubMenu extends IconItem {

    /**
     * The command executed when a row without a popup is chosen by soft key.
     */
    protected final Command command;
    private Resolver popup;
    protected boolean hasSubmenu;
    private int indicatorWidth = 5;
    private int indicatorY;
    private int indicatorHeight = 5;
    private Image indicatorImage;
    /**
     * -1 means no color is set, so the arrow uses the current drawing color.
     */
    private int indicatorColor = -1;
    private boolean expanded;

    
    public SubMenu(Command c, Animatable submenu, Style style) {
        super(null, c.getLabel(), null, style);
        // The key handlers act only on rows whose kind is not 0.
        this.kind = 3;
        this.command = c;
        this.popup = (Resolver) submenu;
        if (submenu != null) submenu.parent = this;
        this.hasSubmenu = submenu != null;
    }

    protected void layout(int firstLineWidth, int lineWidth) {
        if (hasSubmenu) {
            // Example: with indicatorWidth 5 and padding 2, the text gets 7 pixels less on each
            // line, and those 7 are added back to contentWidth.
            firstLineWidth -= indicatorWidth + padding;
            lineWidth -= indicatorWidth + padding;
        }
        super.layout(firstLineWidth, lineWidth);
        if (hasSubmenu) {
            contentWidth += indicatorWidth + padding;
            // A taller indicator raises contentHeight and leaves indicatorY unchanged; otherwise
            // the indicator is centered vertically.
            if (indicatorHeight > contentHeight) contentHeight = indicatorHeight;
            else indicatorY = (contentHeight - indicatorHeight) / 2;
        }    
    }

    public void paintText(int col, int row, int left, int right, Graphics g) {
        super.paintText(col, row, left, right, g);
        if (hasSubmenu) {
            int y, x;

            // draw the arrow...
            if (indicatorImage != null) {
                y = indicatorImage.getHeight();
                y = row + (contentHeight - y) / 2;
                
                g.drawImage(indicatorImage, right, y, Graphics.RIGHT | Graphics.TOP);
            } else {
                if (indicatorColor != -1) g.setColor(indicatorColor);

                x = right - indicatorWidth;
                y = row + this.indicatorY;
                // The triangle points right, with its tip at the row's right edge, halfway down
                // the indicator.
                g.fillTriangle(x, y, right, y + indicatorHeight / 2, x, y + indicatorHeight);
            }

           // draw popup...
            if (expanded) {

                int top = row; // row of menu item (used for popup orientation)
                int cx = g.getClipX();
                int w = g.getClipWidth();
                int clipTop = g.getClipY() - 1;
                int h = g.getClipHeight();
                // The popup's width is measured against two thirds of the clip width.
                x = w * 2 / 3;
                int pw = popup.measureWidth(x, x);
                int ph = popup.height;

                x = right + padding; // preferred pos (item right)
                // Example: with clip x 0 and width 240, item right 150, padding 2, popup width 120
                // and left 20, 152 + 120 is not below 240, while 240 - 120 = 120 is more than 30,
                // so x becomes 240 - 121 = 119.
                if (x + pw < cx + w) {
                    // fits right of the item
                } else if (cx + w - pw > left + 10) {
                    // right side of viewport (force right)
                    x = cx + w - (pw + 1);
                } else {
                    // no space right or left -> popup overlaps icon item
                    x = Math.max(left - pw, cx);
                }

                // A popup that runs past the clip bottom is moved up by the overflow, but never
                // above the clip top.
                if (row + ph > clipTop + h) {
                    row -= (row + ph) - (clipTop + h);
                    if (row < clipTop) row = clipTop;
                }
                // The offsets are stored relative to the item so the pointer handlers can
                // translate coordinates into the popup.
                popup.offsetX = x - left;
                popup.offsetY = row - top;
                popup.setMaxHeight(h);

                popup.paint(x, row, x, x + pw, g);
            }
        }
    }

    protected boolean handleKeyPressed(int keyCode, int gameAction) {
        boolean used;        
        Form3 host = getHost();
        boolean softKey = host.isSoftKey(keyCode, gameAction);

        if (expanded) {
            // A left action coming from the 4 key is excluded, as is a right action from the 6 key
            // below, so only other left and right keys act here.
            if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
                activate();
            } else {
                popup.wrapAround = true;
                if (!popup.handleKeyPressed(keyCode, gameAction)) {
                    // Number keys the popup did not use pick a popup row by position: 1 picks row
                    // 0 and 9 picks row 8.
                    if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                        keyCode -= Canvas.KEY_NUM1;
                        if (keyCode < popup.size()) {
                            return ((SubMenu) popup.get(keyCode)).activate();
                        }
                    }                    
                    activate();
                }
            }
            // prevent focus-traversal
            return true;
        } else if (hasSubmenu && kind != 0) {
            if (softKey || 
                    gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
                used = activate();
            } else {
                used = super.handleKeyPressed(keyCode, gameAction);
            }
            return used;
            
        } else if (kind != 0 && softKey) {
            // execute popup command
            used = activate();
            return used;
        }
        used = super.handleKeyPressed(keyCode, gameAction);
        return used;
    }

    protected boolean handleKeyReleased(int keyCode, int gameAction) {
        boolean used;
        // An unfocused, collapsed row leaves key release to the parent.
        if (!this.hasFocus && !expanded) {
            return super.handleKeyReleased(keyCode, gameAction);
        }

        if (expanded) {
            if (gameAction == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
                // close popup
                setExpanded(false);
                // reset from pressed to normal rendering
                dismiss();
            } else if (!popup.handleKeyReleased(keyCode, gameAction)) {
                if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                    keyCode -= Canvas.KEY_NUM1; // index of item
                    if (keyCode < popup.size()) {
                        SubMenu subm = (SubMenu) popup.get(keyCode);
                        // The picked row, when choosable, is dismissed and sent a FIRE release
                        // with key code 0.
                        if (subm.kind != 0) {
                            subm.dismiss();
                            subm.handleKeyReleased(0, Canvas.FIRE);
                            return true;
                        }
                    }
                    return false;
                }
                // Up and down keys the popup did not use are passed back; any other unused key
                // closes the popup.
                if (gameAction == Canvas.DOWN || gameAction == Canvas.UP) {
                    return false;
                } else {
                    // close popup
                    setExpanded(false);
                    dismiss();
                }
            }
            return true;
            
        } else {
            Form3 host = getHost();
            boolean softKey = host.isSoftKey(keyCode, gameAction);

            if (hasSubmenu && kind != 0) {
                if (softKey || 
                        gameAction == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
                    // Expanding happens on release, after the matching press has called activate.
                    dismiss();
                    // show popup/resolver
                    setExpanded(true);
                } else {
                    used = super.handleKeyReleased(keyCode, gameAction);
                    return used;
                }
            } else if (kind != 0 && softKey) {
                dismiss();
                // A row without a popup runs its command through the host on a soft-key release.
                host.executeCommand(command);
            } else {
                used = super.handleKeyReleased(keyCode, gameAction);
                return used;
            }
        }
        return true;
    }

    protected boolean handlePointerPressed(int x, int y) {
        boolean used = false;
        if (expanded) {
            used = popup.handlePointerPressed(x - popup.offsetX, y - popup.offsetY);
            // A press outside the popup closes it and is reported as used.
            if (!hitsPopup(x, y, popup)) {
                setExpanded(false);
                used = true;
            }
        }
        if (!used)  used = super.handlePointerPressed(x, y);
        return used;
    }

    protected boolean handlePointerReleased(int x, int y) {
        boolean used = false;
        
        if (expanded) {
            used = popup.handlePointerReleased(x - popup.offsetX, y - popup.offsetY);
            // A release the popup does not use also closes it.
            if (!used) {
                setExpanded(false);
                used = true;
            }
        }
        if (!used)  used = super.handlePointerReleased(x, y);
        return used;
    }

    protected void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (expanded) {
            
            popup.onShow();
            popup.layout(getAvailableWidth(), 0);
        } else if (popup != null) {
            popup.onHide();
            // reset first focus            
            popup.setFocusIndex(0);
            popup.setOffset(0);
        }
    }

    public void loadStyle(Style style) {
        super.loadStyle(style);
        
        Integer i = style.getInt(147);
        if (i != null) indicatorColor = i.intValue();
        if (hasSubmenu) {
            String s = style.getString(146);
            if (s != null) {
                try {
                    // A failed image load is ignored, so the drawn arrow is kept.
                    indicatorImage = AppContext.loadImage(s, this, true);
                    indicatorWidth = indicatorImage.getWidth();
                    indicatorHeight = indicatorImage.getHeight();
                } catch (IOException ioex) {
                }
            }
        }
        // Without an image, the arrow is a square as tall as the font; the default font is used if
        // none is set.
        if (hasSubmenu && indicatorImage == null) {
            if (font == null) font = Font.getDefaultFont();
            indicatorWidth = font.getHeight();
            indicatorHeight = indicatorWidth;
        }
        // Style properties 148 and 149 are applied last, so they override sizes taken from the
        // image or the font.
        i = style.getInt(148);
        if (i != null) indicatorWidth = i.intValue();
        i = style.getInt(149);
        if (i != null) indicatorHeight = i.intValue();
    }

    public void onEvent(long time, Region damage) {
        super.onEvent(time, damage);
        // The popup gets events only while expanded and while this row is active.
        if (expanded && active) {
            popup.onEvent(time, damage);
        }
    }

    protected void onHide() {
        // Hiding the row also hides the popup and collapses it.
        if (hasSubmenu) {
            popup.onHide();
            if (expanded) setExpanded(false);
        }
        super.onHide();
    }
}
