/*
 * Plays one card from cards.dat as a sequence of pages. parseNext walks the card's script,
 * skipping whitespace, recording a dot as a page start on pageStack, and treating every other
 * character as a command whose argument runs to the next '~'. Layout, flag, title, speaker, pose
 * and picture commands only set state. Card text and dialog commands build a HeaderBar and end the
 * step. render draws the current state, and onKey passes keys to the current bar and parses the
 * next step once that bar is done.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneLoader extends Screen {

	private final byte cardType;

	private String cardText, label;
	private int textPos;
	private Sprite textView;
	private boolean plainText;

	private Image picture, background;
	private int bgColor1, bgColor2;

	private boolean centered, topAligned, whiteText;
	private HeaderBar footerBox, mainBox, activeBox, bottomBox, current;

	private final int[] pageStack = new int[4];
	private int stackDepth;

	/**
	 * The dialog bar is three lines tall, or two on screens under 170 pixels high, sits one
	 * lineHeight above the bottom edge, and starts as activeBox.
	 */
	public SceneLoader(int index) {
		cardType = (byte) index;

		int idx = 3;
		if (Display.screenHeight < 170) {
			idx = 2;
		}

		this.bottomBox = new HeaderBar(false, 0, Display.screenHeight - (Widget.lineOffset(idx) + Display.lineHeight), Display.screenWidth, Widget.lineOffset(idx), 0,
				(byte) 0, (byte) 0, 0xffffff, 0, false, "", true, false);
		this.bottomBox.setText("");
		this.activeBox = this.bottomBox;
	}

	// show single sprite

	private void showSpeaker(String arg) {
		textView = null;
		
		// A null or empty argument only removes the speaker.
		if (arg == null || arg.length() < 1) {
			return;
		}

		textView = Game2.instance.findCharacter(arg).sprite;
		// plainText is false for exactly one name and is passed on to place.
		plainText = !arg.equals("Erica");

		textView.place(Display.screenWidth >> 2, 0, Display.screenHeight, plainText);
		textView.selectState(0, 0);
	}

	// parse background gradient colors

	private void parseLayout(String arg) {
		picture = background = null;
		bgColor1 = bgColor2 = 0;

		// An empty argument leaves both colors 0, which later selects the default gradient.
		if (arg.length() < 1) {
			return;
		}

		// first gradient color

		int idx = 0, next;
		int v;
		// The format is "r,g,b-r,g,b" in decimal, packed into 0xRRGGBB values; "255,0,0-0,0,255"
		// gives 0xff0000 and 0x0000ff.
		v = Integer.parseInt(arg.substring(idx, (next = arg.indexOf(',', idx)))) << 16;
		idx = next + 1;
		v += Integer.parseInt(arg.substring(idx, (next = arg.indexOf(',', idx)))) << 8;
		idx = next + 1;
		v += Integer.parseInt(arg.substring(idx, (next = arg.indexOf('-', idx))));
		idx = next + 1;

		int color1 = v;

		// second gradient color

		v = Integer.parseInt(arg.substring(idx, (next = arg.indexOf(',', idx)))) << 16;
		idx = next + 1;
		v += Integer.parseInt(arg.substring(idx, (next = arg.indexOf(',', idx)))) << 8;
		idx = next + 1;
		v += Integer.parseInt(arg.substring(idx, arg.length()));

		bgColor1 = color1;
		bgColor2 = v;
	}

	// parse layout flags

	private void parseFlags(String arg) {
		for (int idx = 0, v, len = arg.length(); idx < len; idx++) {
			// use the global flag to also indicate if the flags
			// are written as capitals (true if so)
			boolean global = ((v = arg.charAt(idx)) >= 'A' && v <= 'Z');
			// An uppercase letter sets the flag and a lowercase one clears it, so "Tw" turns top
			// alignment on and white text off; other letters are ignored.
			if (global) {
				v += 32;
			}

			switch (v) {

				// top aligned picture

				case 't':

					topAligned = global;
					break;

				// white text

				case 'w':

					whiteText = global;
					break;

				// centered text

				case 'c':

					centered = global;
					break;
			}
		}
	}

	private void layoutCard(String subject) {
		
		// replace version string if requested
		
		int ofs;
		if ((ofs = subject.indexOf("%ver")) >= 0) {
			// The first "%ver" becomes "v" plus the MIDlet-Version property, or the fixed fallback
			// when the property is missing.
			String ver = SprungMIDP.instance.getAppProperty("MIDlet-Version");
			if (ver == null) {
				ver = "v1.0.9";
			} else {
				ver = "v" + ver;
			}
			subject = subject.substring(0, ofs) + ver + subject.substring(ofs + 4, subject.length());
		}
		
		mainBox = null;
		footerBox = null;

		// start with full screen inner area

		int innerLeft = 0, innerTop = (Display.screenHeight >> 1), innerWidth = Display.screenWidth, innerHeight = Display.screenHeight;
		
		// apply title

		boolean hasTitle = label != null && label.length() > 0;

		// apply top alignment

		if (topAligned) {
			// Top-aligned cards keep a corner-sized margin on both sides and reserve room for the
			// title inside the frame.
			innerLeft += HeaderBar.cornerSize;
			innerWidth -= HeaderBar.cornerSize << 1;

			if (hasTitle) {
				innerTop += HeaderBar.titleOffset >> 1;
				innerHeight -= HeaderBar.cornerSize + HeaderBar.titleOffset;
			} else {
				innerTop += HeaderBar.cornerSize >> 1;
				innerHeight -= HeaderBar.cornerSize << 1;
			}

		} else {

			// apply bottom title

			if (hasTitle) {
				// Otherwise the title gets its own full-width bar, and each reservation shifts
				// innerTop by half of what innerHeight loses.
				footerBox = HeaderBar.createText(0, Display.screenHeight, (byte) 0, (byte) 2, label, true, true, false);
				footerBox.visible = true;
				footerBox.setBackground(0x8080ff, 192);

				innerTop += footerBox.height >> 1;
				innerHeight -= footerBox.height;
			}

			// apply dialog

			if (textView != null) {
				innerTop -= bottomBox.height >> 1;
				innerHeight -= bottomBox.height;
			}

			innerTop -= Display.lineHeight >> 1;
			innerHeight -= Display.lineHeight;
		}

		// apply sprite overlap

		int overlap = 0;

		if (textView != null) {
			// A speaker sprite overlaps the text by its width, capped at half the inner width.
			if ((overlap = textView.getWidth()) > (innerWidth >> 1)) {
				overlap = innerWidth >> 1;
			}
		}

		// create main box

		mainBox = new HeaderBar(false, innerLeft, innerTop, innerWidth, innerHeight, overlap, (byte) 2, centered ? (byte) 2
				: textView != null ? (byte) 1 : (byte) 0, 0, 0, topAligned, topAligned && hasTitle ? label : "", false, true);
		if (textView != null) {
			// The sprite spans from the box top to either the box bottom or the top of the dialog
			// bar.
			int bottom = topAligned ? mainBox.bottom : bottomBox.top;
			textView.place(Display.screenWidth >> 2, mainBox.top, bottom, plainText);
		}

		// apply background color

		int color1 = bgColor1, color2 = bgColor2;

		if (color1 == 0 && color2 == 0 && picture == null) {
			color1 = 0xf7ccff;
			color2 = 0xbe7acc;
		}

		if (topAligned) {
			background = Display.createGradientImage(Display.screenWidth, Display.screenHeight - Display.lineHeight, color1, color2);
		} else {
			mainBox.visible = false;

			// A non-top-aligned card draws no frame and keeps any picture or existing background
			// instead of making a gradient.
			if (picture == null && background == null) {
				background = Display.createGradientImage(Display.screenWidth, Display.screenHeight - Display.lineHeight, color1, color2);
			}
		}

		// apply text color

		if (whiteText) {
			mainBox.textColor = 0xffffff;
			mainBox.shadowed = true;
		} else {
			mainBox.textColor = 0;
		}

		// open card

		mainBox.setText(subject);
		current = mainBox;
	}

	// show dialog

	private void showDialog(String text) {
		// A dialog needs a laid-out card, so an empty one is made first.
		if (mainBox == null) {
			layoutCard("");
		}

		// use separate header bar for the text

		int idx = 3;
		if (Display.screenHeight < 170) {
			idx = 2;
		}

		// Same geometry as bottomBox, but focusable and rebuilt for each dialog.
		activeBox = new HeaderBar(false, 0, Display.screenHeight - (Widget.lineOffset(idx) + Display.lineHeight), Display.screenWidth, Widget.lineOffset(idx), 0, (byte) 0,
				(byte) 0, 0xffffff, 0, false, "", true, true);
		activeBox.setText(text);
		current = activeBox;
	}

	private boolean parseNext() {
		// Returns true when a card text or dialog bar was built, and false when the script ends or
		// a command lacks its closing '~'.
		current = activeBox = null;

		for (char ch; textPos < cardText.length();) {
			if ((ch = cardText.charAt(textPos++)) <= 32) {
				continue;
			}

			if (ch == '.') {
				// Stores the position of the dot itself, so returning here pushes the page again.
				pageStack[stackDepth++] = textPos - 1;
				continue;
			}

			int len;
			if ((len = cardText.indexOf('~', textPos)) < 0) {
				return false;
			}
			String arg = cardText.substring(textPos, len);
			textPos = len + 1;

			switch (ch) {

				case '[':

					// "[!~" clears to an empty card and keeps parsing.
					if (arg.equals("!")) {
						layoutCard("");
						continue;
					}

					layoutCard(arg);
					return true;

				case '\'':

					showDialog(arg);
					return true;

				case '^':

					label = arg;
					continue;

				case '%':

					parseLayout(arg);
					continue;

				case '$':

					parseFlags(arg);
					continue;

				case '*':

					showSpeaker(arg);
					continue;

				case '?':

					textView.selectState(Integer.parseInt(arg), 10000);
					continue;

				case '@':

					picture = background = null;
					picture = DataReader.loadImage(arg, true);
					continue;
			}
		}

		return false;
	}

	// load the card lazily on the first render or key press

	private void ensureLoaded() {
		// Card 0x15 asks for character preparation on every render and key press.
		if (cardType == 0x15) {
			Game2.instance.prepareCharacters();
		}

		if (cardText == null) {
			cardText = new DataReader(new DataReader("cards.dat", true), cardType).asString();
			parseNext();
		}
	}

	public final boolean render(Graphics gr) {
		ensureLoaded();

		// clear screen?

		gr.setColor(0x000000);

		if (picture != null) {

			Display.drawCenteredImage(gr, picture, 0, Display.screenHeight, 0, Graphics.VCENTER);

		} else if (background != null) {

			int top = 0, height = Display.screenHeight - Display.lineHeight;

			// For top-aligned cards the gradient covers only the box, with black bands above and
			// below; height here holds the bottom coordinate.
			if (mainBox != null && topAligned) {
				top = mainBox.top;
				height = mainBox.bottom;
			}

			Display.drawTiledImage(gr, background, 0, top, Display.screenWidth, height - top);

			if (top > 0) {
				gr.fillRect(0, 0, Display.screenWidth, top);
			}
			if (height < Display.screenHeight) {
				gr.fillRect(0, height, Display.screenWidth, Display.screenHeight - height);
			}

		} else {
			if (mainBox == null) {
				gr.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
			} else {

				gr.fillRect(0, 0, Display.screenWidth, mainBox.top);
				gr.fillRect(0, mainBox.bottom, Display.screenWidth, Display.screenHeight - mainBox.bottom);
			}
		}

		// draw character on top of background

		if (textView != null) {
			textView.draw(gr, false);
		}

		// draw frame and top ("subject") text

		if (mainBox != null) {
			mainBox.draw(gr);
		}
		if (footerBox != null) {
			footerBox.paintText(gr);
		}

		// draw card text with scrolling feature
		// from the primary or auxiliary header bar

		if (mainBox != null) {
			mainBox.paintLines(gr);
		}
		// A dialog bar is drawn with a connector to the speaker; with no dialog, the empty
		// bottomBox still shows under a speaker when the card is not top-aligned.
		if (activeBox != null) {
			activeBox.paintText(gr);

			// draw connector line for auxiliary header bar

			if (textView != null) {
				activeBox.drawConnector(gr, textView.getMidX(), textView.getCenterY());
			}
		} else if (textView != null && !topAligned) {
			bottomBox.paintText(gr);
		}

		// soft key mode depends on whether there is a page to go back to

		if (stackDepth > 0) {
			// Selection index 2 when a previous page exists, otherwise 3.
			Display.setSelectionIndex((byte) 2);
		} else {
			Display.setSelectionIndex((byte) 3);
		}

		return false;
	}

	public final void onKey(int keyCode, int action) {
		ensureLoaded();

		// back key

		if (action == 98) {

			if (stackDepth > 0) {
				// Two entries are popped: the current page's dot and the one before it. After
				// pages one and two, the stack holds both dots; going back rewinds to the first,
				// and parseNext pushes it again. With one entry the screen pops with -1, and with
				// none it pops with 0.
				if (stackDepth >= 2) {
					stackDepth -= 2;
					textPos = pageStack[stackDepth];
					parseNext();
				} else {
					Game2.instance.popScreen(-1);
				}
			} else {
				Game2.instance.popScreen(0);
			}

			return;
		}

		// if the display is scrolling a dialog text,
		// notify the other end and don't continue

		if (current != null && !current.handleKey(keyCode, action)) {
			return;
		}

		// notify end if no more cards are found

		if (!parseNext()) {
			Game2.instance.popScreen(0);
		}
	}
}
