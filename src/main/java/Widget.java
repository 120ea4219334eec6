import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget
{   /** Shared marker sprite sheet; frames are picked by bits 0 and 1 of the frame number. */
        private static Image markerImage;
        public static byte markerSize;

        public static final void drawMarker(Graphics g, int x, int y, byte frame)
        {
            int _x = x - (markerSize >> 1);
            int _y = y - (markerSize >> 1);

            // Bit 0 picks the column and bit 1 the row of the 2x2 marker sheet.
            int tx = (frame & 1) * markerSize;
            int ty = ((frame >> 1) & 1) * markerSize;

            g.setClip(_x, _y, markerSize, markerSize);
            g.drawImage(markerImage, _x - tx, _y - ty, Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        }

    // ==================== MEASURED FONT ====================
    /** Line height in pixels, read from the first byte of the font data. */
    public static int  lineHeight;
    /**
     * Glyph table: per character c, dy at c-32, width at c+64, height at c+160,
     * source x at c+256 and source y at c+352.
     */
    private static byte[]  glyphs;
    private static Image   fontImage;
    /** Palette-patched copy of the font, used when the colour's green byte is 0x80 or more. */
    private static Image   boldFontImage;

        public static final void loadResources()
        {
          loadFontData();
          loadCornerImage();
          
          if(markerImage == null)
          {
              markerImage = DataReader.loadPicture((byte) 12);
              markerSize  = (byte) (markerImage.getWidth() >> 1);
          }
          
        }
    /**
     * Loads the glyph table and both font images from font.f.
     */
    public static final void loadFontData()
    {
       
       // Loads only once.
       if(glyphs != null) return;
        
        DataReader dr = new DataReader("font.f", false);
        
        glyphs    = dr.getBytes();
        // The first glyph byte is the line height; charWidth indexes assume 32 <= c <= 127.
        lineHeight = glyphs[0];

       
        // The image data starts at byte 480, and the palette bytes patched below start at 524.
        dr.seek(480);
        fontImage = dr.readImage();

        // Patch the palette and decode the image again for the second font
        dr.seek(524);
        dr.writeByte(-1);
        dr.writeByte(-1);
        dr.writeByte(-1); 
        dr.writeByte(159);
        dr.writeByte(24);
        dr.writeByte(50);
        dr.writeByte(224);
        
        dr.seek(480);
        // The same bytes are decoded again after the in-memory patch, giving a second image with
        // other palette colours.
        boldFontImage = dr.readImage();
    }

    /** rendered width of one char (including 1px spacing). */
    public static final int charWidth(char c, boolean bold)
    {
        if(c < 32 || c > 127) return 0;
        
        // Bold adds one extra pixel because it is drawn twice, one pixel apart.
        return glyphs[64 + c] + (bold ? 2 : 1);
    }

   
    public static final int textWidth(char[] chars, int pos, int n, boolean bold)
    {
         int total = 0;
        while(n-- > 0)
        {
            total += charWidth(chars[pos++], bold);
        }
        return total;
    }

   
     public static final void drawText(Graphics g, char[] chs, int i, int num
                                     , int x, int y, int col, boolean bold)
      {

          // (col & 0xFF00) >= 32768 tests whether the green byte is 0x80 or more.
          Image src = (col & 0xFF00) >= 32768 ? boldFontImage : fontImage;

            while(num-- > 0)
            {
              char c = chs[i++];
              // Characters outside 32-127 are skipped and do not move x.
              if(c < 32 || c > 127) continue;

              byte w = glyphs[c + 64];
              byte h = glyphs[c + 160];

        
              if(h > 0)
              {
               
                byte dy    = glyphs[c - 32];
                byte dx    = glyphs[c + 256];
                int  tx = glyphs[c + 352];
                // Masks the byte to 0-255 so rows past 127 are not read as negative.
                tx &= 255; 

                g.setClip(x, (y + dy), w, h);
                g.drawImage(src, x - dx, y + dy - tx, Graphics.TOP | Graphics.LEFT);

              
                if(bold)
                {
                    // bold: draw the glyph again one pixel to the right
                    x++;
                    g.setClip(x, (y + dy), w, h);
                    g.drawImage(src, x - dx, y + dy - tx, Graphics.TOP | Graphics.LEFT);

                }
              }
              // A bold glyph with nothing to draw still takes the extra pixel that charWidth counts.
              else if(bold)
                x++;

              x += w + 1;
          }

            g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
      }

      /** Draw text, optionally with a 1px shadow offset. */
      public static final void drawTextWithShadow(Graphics g, char[] chs, int i, int num
                                            , int x, int y, int col, boolean bold, boolean shadow)
       {
           if(num <= 0) return;
           if(shadow)
               drawText(g, chs, i, num, x + 1, y + 1, 0x000000, bold);
           drawText(g, chs, i, num, x, y, col, bold);
        }

      /**
       * Frame corner image, two squares side by side; cornerSize is the side of one.
       */
	    private static Image cornerImage;
	    public static int  cornerSize;
        public static int  titleOffset;
	
	    /** Colours of the frame edge bands, one per pixel of depth from the outside. */
      private static final int[] shades = {0x310042, 0xBD00FF, 0xBD00FF, 0x310042, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x310042, 0x310042};
	
	    private static final void loadCornerImage()
	    {
            if(cornerImage == null)
            {
                cornerImage = DataReader.loadPicture((byte) 10);
                cornerSize  = (cornerImage.getWidth() >> 1);
                // Depends on lineHeight, so loadFontData must run first, as loadResources does.
                titleOffset = lineHeight + 2 + 1;
            }
        }

    /** Width measure for a title label holding s, clamped at 0. */
    public static final int labelWidth(String s)
    {
        char[] cs = s.toCharArray();
        // A negative result is clamped to 0.
        int w = textWidth(cs, 0, cs.length, false) - 2 + lineHeight - 2 - 4;
        if(w < 0) w = 0;
        return w;
    }
	
        public final void draw(Graphics g)
        {
            if(!visible) return;
    
            //fill the background, if asked
            if(filled) 
              if(background != null)
                Display.drawTiledImage(g, background, left + 1, top + 1, width - 2, height - 2);
              else
              {
                g.setColor(fillColor);
                g.fillRect(left + 1, top + 1, width - 2, height - 2);
              }

            //border
            g.setColor(borderColor);
      
            g.drawRect(left, top, width - 1, (height - 1));

            //decoration, if necessary
            if(decorated)
                drawDecoration(g);
        }
        private final void drawDecoration(Graphics g)
        {
    
            int W = cornerSize;

            //draw 4 corners

            //top left
            g.setClip(left - W, top - W, W, W);
            g.drawImage(cornerImage, left - W, top - W
	                    , Graphics.TOP | Graphics.LEFT);

	    //top right
	    g.setClip(left + width, top - W, W, W);
	    g.drawImage(cornerImage, left + width - W, top - W
	                    , Graphics.TOP | Graphics.LEFT);

          //bottom left
          g.setClip(left - W, bottom, W, W);
          g.drawImage(cornerImage, left - W, bottom - W
	                    , Graphics.TOP | Graphics.LEFT);

          //bottom right
          g.setClip(left + width, bottom, W, W);
          g.drawImage(cornerImage, left + width - W, bottom - W
	                    , Graphics.TOP | Graphics.LEFT);

          //reset the clip
          g.setClip(0, 0, Display.screenWidth, Display.screenHeight);

          //draw the four edges between the corners, one band per pixel
          for(int i = 0; i < W; i++)
          {
              // shades has 10 entries, so cornerSize must be 10 or less or this index overflows.
              g.setColor(shades[i]);

              // Horizontal bands are drawn outward-in above the top and below the bottom, one
              // pixel per band.
              g.fillRect(left, top + i - W, width, 1);
              g.fillRect(left, bottom + W - 1 - i, width, 1);

	          g.fillRect(left + i - W, top, 1, height);
	          g.fillRect(left + width + W - 1 - i, top, 1, height);
          }

        //If there is a title, draw its label above the frame
        if(text != null && text.length > 0)
        {
        int widFrame = textWidth(text, 0, text.length, false);
        int lH = Widget.lineHeight;

        //label background
	   g.setColor(0xffffff);
	   g.fillRect(left - 2 - 4, top - 2 - lH, widFrame + 4, lH);

        //slanted right end
        for(int i = 1; i < lH; i++)
        {
            g.fillRect(left - 2 + widFrame	, (top - 2 - lH)+ i
	           , (i)		, (1));
        }

        //outline
        g.setColor(0x300040);

        //top line
        g.fillRect(left - 2 - 4, top - 2 - lH - 1
	                    , widFrame + 4, (1));

        //left line
        g.fillRect(left - 2 - 4 - 1, top - 2 - lH
	                    , (1), lH);

        //slanted right side
        g.drawLine(left - 2 + widFrame		, top - 2 - lH
			        , (left - 2 + widFrame + lH - 4 - 1)	, (top - 2 - 4 - 1));

        //the title text
      drawTextWithShadow(g, text, 0, text.length, left - 2, top - 2 - lH, 0x300040, false, false);
        }
    }

    //..... Properties .....

    public final int left;
    public final int top;

    public final int width;
    public final int height;

    public final int bottom;

    public final int textLeft;

    public final int innerTop;

    public final boolean focusable;

    public final int overlap;

    public boolean dirty;

    private final int fillColor;

    private final int borderColor;
    private Image background;
    private final boolean filled;
    public int textColor;

    public boolean decorated;

    /** Width available for text; 3px narrower while collapsed. */
    public int textAreaWidth;
    public final int lineCount;
    /** Title shown in the label above a decorated frame. */
    public char[] text;
    public final boolean bold;

    private final byte alignment; // 1 = right, 2 = centre, otherwise left

    public boolean visible = true; 
    
    /** When set, the scroll bar is drawn and the text area is narrowed. */
    public boolean collapsed;
    
    public boolean shadowed; 

    public void markDirty()
    {
        dirty = true;
    }

    public final void setBackground(int buttonScheme1

                                    , int buttonScheme2)
    {
        background = Display.createGradientImage(width - 2, height - 2
	                     , buttonScheme1, buttonScheme2);
    }
	
    public final void drawScrollBar(Graphics g, int first, int last, int total)
    {
        int h = height;
        if(!collapsed) return;

        // total must not be 0.
        int y0 = this.top + (first * h) / total;
        int y1 = this.top + (last * h) / total;
        int x = left + width - 3 - 1;

        //track
        g.setColor(0x808080);
        g.fillRect(x + 1, this.top + 1, 2, h - 2);

        //thumb
        g.setColor(0xffffff);
        // The thumb is drawn inside its end caps, which are drawn below.
        g.fillRect(x + 1, y0 + 1, 2, y1 - y0 - 2);

        //a black thin border
        g.setColor(0x0);
        g.drawRect(x, this.top, 3, h - 1);

        //thumb ends
        g.fillRect(x + 1, y0, 2, 1);
        g.fillRect(x + 1, y1 - 1, 2, (1));
    }

    // Draws a trail of growing ovals from (xIn, yIn) towards the widget's top edge
    public final void drawBubbles(Graphics g, int xIn, int yIn)
    {
        int xOut = Display.screenWidth / 2;
        
        xOut = xIn > xOut ? xIn - xOut / 5 : xIn + xOut / 5;

        int dir1 = (top > yIn) ? 1 : -1;
        int dir2 = (xOut > xIn) ? -1 : 1;

        // distY is the distance taken as a positive number, whichever way the widget lies.
        int distY = (top - yIn) * dir1;

        int e = distY / 3;
        int smallest = e / 4;
        int step = e / 6;

        int s;
        // Loop step depends on s; if distY is under 18, e/6 is 0, and under 12 the first bubble's
        // s is 0 too, so i moves on by at least 1. distY 0 skips the loop.
        for(int i = 0; i < distY; i += Math.max(s + step, 1))
        {
            //size and position of this bubble
            s = smallest + ((e - smallest) * i) / distY;
            int baseX = xIn + ((xOut - xIn) * i) / distY;

            // Adds a parabolic bow that is largest midway and zero at both ends.
            int x = baseX - (s >> 1) + dir2 * ((distY - i) * i) / distY;
            int y = yIn + i * dir1;

            //draw the bubble's outline, then its inside
            if(s > 2)
            {
              g.setColor(borderColor);
              g.fillArc(x, y, (s * 4) / 3
                        , s, 0
                        , 360);
              g.setColor(fillColor);
              g.fillArc(x + 1, y + 1, ((s * 4) / 3) - 2
                         , s - 2, 0
                         , 360);
            }
        }
    }

    // Draws a filled triangle pointing from the widget's top edge up towards (xIn, yIn)
    public final void drawConnector(Graphics g, int xIn, int yIn)
    {
        int distY = (top - yIn) / 3;

	    // lean away from the nearer screen edge
	    int destXSign = 1;

	    if(xIn > Display.screenWidth / 2)
	    {
	        destXSign = -1;
	    }

	    int x1 = xIn;
	    int y1 = top - distY;
	    int x2 = xIn;
	    int y2 = top;

	    int x3 = x1 - (destXSign * distY) / 2;
	    int y3 = y2;

	    g.setColor(fillColor);

	    //order the two base points
	    if(x2 > x3)
	    {
	        int tmpX = x2;
	        x2 = x3;
	        x3 = tmpX;
        }

	    // Fills the triangle with lines from the apex to each pixel between the base points.
	    for(int i = x2 + 1; i < x3; i++)
	    {
	        g.drawLine(x1, y1, i, y2);
        }

	    g.drawLine(x2, y2, x3, y3);

	    //outline the two slanted sides
	    g.setColor(borderColor);

	    g.drawLine(x1, y1, x2, y2);
	    g.drawLine(x1, y1, x3, y3);
    }

    public final boolean setCollapsed(boolean bNew)
    {
        // Only a real change adjusts textAreaWidth, so repeated calls never shift it by more than
        // 3.
        if(collapsed && !bNew)
        {
            textAreaWidth += 3;
            collapsed = false;

            return true;
        }

        if(!collapsed && bNew)
        {
            textAreaWidth -= 3;
            collapsed = true;

            return true;
        }

        return false;
    }

    public Widget(boolean bold, int x, int y, int width1
	                , int height1, int overlap, byte posMode
	                , byte textAlign
	                , int fillColor, int borderColor
	                , boolean decorated, String title
	                , boolean filled, boolean collapsed1 ,boolean focusable)
    {
        this.focusable = focusable;

        this.filled = filled;

        this.decorated = decorated;
    
        if(title != null)
            this.text = title.toCharArray();

        this.bold = bold;

        this.fillColor = fillColor;
        this.borderColor = borderColor;

        alignment = textAlign;

        //keep the height on screen: 0 = placed below y, 1 = placed above y, otherwise centred on y
        switch(posMode)
        {
          case 0:
          if(y + height1 > Display.screenHeight)
              height1 = Display.screenHeight - y;
            break;

          case 1:
          // For mode 1 the height is capped at y so the widget fits above y.
          if(height1 > y)
              height1 = y;
            break;

          default:
          if(height1 > Display.screenHeight)
              height1 = Display.screenHeight;
            break;
        }

        //whole number of lines, then the real height
        lineCount = linesFor(height1);

        // The height is rounded to whole lines plus the padding; this can go past the clamp when
        // fewer than one line fits.
        height1 = lineOffset(lineCount);

        switch(posMode)
        {
          case 0:
            break;

          case 1:
            // Decorated widgets placed above y leave room for the bottom corners.
            if(decorated)
                y -= cornerSize;
            
            y -= height1;
            break;

          default:
            y -= height1 >> 1;
            break;
        }

        this.left = x;
        this.top = y;
        this.width = width1;
        this.height = height1;
        this.bottom = y + height1;

        this.textLeft = x + 2;
        this.innerTop = top + 1;
        this.textAreaWidth = width1 - 4;
        
        this.overlap = overlap;

        // Collapsing after textAreaWidth is set takes 3 off its starting value.
        if(collapsed1)
            this.setCollapsed(true);
    }

    /**
     * Finds where the next line starts in src, beginning at pos.
     * Once printWidth is exceeded it breaks after the last space or '-';
     * past hardLimit it breaks there or, without such a point, at the current character.
     * Spaces at the start of the next line are skipped.
     *
     * @return the offset of the next line's first character, or -1 if src is exhausted
     */
    public static final int findLineBreak(boolean bold, char[] src, int pos
	    , int printWidth, int hardLimit)
    {
        int width = 0;
        int sep = -1;

        while(pos < src.length)
        {
            char c = src[pos];
            if(c == '\n')
            {
            pos++;
            break;
            }

            int w = width + charWidth(c, bold);

            // Past hardLimit with no break point, pos stays on this character, so it starts the
            // next line; the line never consumes a character wider than the limit.
            if(w > hardLimit)
            {
            if(sep >= 0) pos = sep;
	    break;
             }

            // Going past printWidth only breaks where a space or '-' has been seen; otherwise the
            // line grows until hardLimit.
            if(w > printWidth && sep >= 0)
            { 
            pos = sep;
	    break;
	    }

                width = w;
                pos++; 
            
                if(c == ' ' || c == '-')
                    sep = pos;  //possible break point after this character
            }

        // Leading spaces of the next line are skipped; only trailing spaces left returns -1.
        while(pos < src.length)
        {
           if(src[pos] != ' ')
               return pos;
           pos++;
        }

        return -1;
    }

    /**
     * Draws one line of text inside the widget using its alignment.
     * A negative length means up to the end of chars; trailing whitespace is dropped.
     * With inline set, frame 1 of the effect sheet is drawn on both sides of the text.
     */
    public final void drawAligned(Graphics g, int color, char[] chars, int offset
	    , int length, int y, int margin, boolean inline)
    {
        if(length < 0) length = chars.length - offset;
        
        while(length > 0)
        {
            int last = offset + length - 1;
            char c = chars[last];
            
            // Drops trailing characters with codes 32 and below, which includes spaces and
            // newlines.
            if(c > 32)
            {
                break;
            }
        
            length--;
        }
        
        int width = textWidth(chars, offset, length, bold);
        int drawX;

         switch(alignment)
         {
            case 1: // right
                // Right alignment keeps margin pixels from the right edge; centring ignores
                // margin.
                drawX = textLeft + (textAreaWidth - width - margin);
                break; 

            case 2: // centre
                drawX = textLeft + ((textAreaWidth - width) >> 1);
                break;

            default:
                drawX = textLeft + margin;
                break;
          }

        drawTextWithShadow(g, chars, offset, length, drawX, y, color, bold, shadowed);
	
	  if(inline)
          {
            int midH = lineHeight >> 1;
            // The 9px gap leaves room for half of frame 1 (12px wide) plus spacing.
            Effect.drawFrameClipped(g, drawX - 9, y + midH, 1);
            Effect.drawFrameClipped(g, drawX + width + 9 , y + midH, 1);
          }
    }

    /** Height in pixels of the given number of lines, including the 2px padding. */
    public static final int lineOffset(int lines)
    {
        return 2 + lines * lineHeight;
    }
    
    /** Number of whole lines that fit in the given height, at least 1. */
    public static final int linesFor(int height)
    {
        // Never returns 0, so a widget always holds at least one line.
        int result = (height - 2) / lineHeight;

        if(result < 1) result = 1;
        
        return result;
    }
}
