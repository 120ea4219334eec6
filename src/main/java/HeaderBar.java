/*
 * Text box widget that wraps a string into cached lines and shows it one page of lineCount lines
 * at a time, optionally revealing each new page character by character. setText measures the
 * breaks with findLineBreak and fills lineStarts and lineLengths. handleKey moves firstLine and
 * starts a reveal. paintLines draws the visible lines and advances revealedChars by scrollStep on
 * each call until the page is complete, and the static factories size the bar from its text before
 * calling setText.
 */
import javax.microedition.lcdui.Graphics;

public final class HeaderBar extends Widget {

	public static int minStep;

	private int scrollStep;
	private boolean scrolling = true;

	private char[] chars;
	private int[] lineStarts, lineLengths;
	private int textLineCount, firstLine, revealedChars;

	// constructor

	public HeaderBar(boolean bold, int left, int topPos, int width, int height, int overlap, byte posMode, byte alignment, int fillColor, int borderColor, boolean decorated,
			String title, boolean filled, boolean focusable) {
		super(bold, left, topPos, width, height, overlap, posMode, alignment, fillColor, borderColor, decorated, title, filled, false, focusable);
	}

	// create header bar with specific alignment,
	// taking specified text and maximum height into account

	public static final HeaderBar createWrapped(boolean bold, int left, int topPos, int width, int maxHeight, String text, int spacing, byte posMode, int fillColor, int borderColor,
			byte alignment, boolean focusable) {
		// get maximum text width

		int idx = 0;

		// The bar is inset by cornerSize on each side, and the text also loses 2 pixels and two
		// spacings; with width 100, cornerSize 4 and spacing 1 it wraps at 88.
		int textW = width - (cornerSize << 1);
		int reqWidth = textW - 2 - 2 * spacing;

		// compute optimal height of top header bar

		int h = 0;
		// Height starts as 2 pixels plus two spacings of padding. It grows by lineHeight per
		// wrapped line until the text ends (findLineBreak returns a negative index) or maxHeight
		// is passed, and is then capped at maxHeight.
		int y = 2 + (spacing << 1);
		char[] txt = text.toCharArray();

		while (idx >= 0 && y < maxHeight) {
			idx = findLineBreak(bold, txt, idx, reqWidth, reqWidth);
			y += lineHeight;
		}

		if (y > maxHeight) {
			y = maxHeight;
		}

		// create header bar

		HeaderBar hb = new HeaderBar(bold, left + cornerSize, topPos, textW, y, 0, posMode, alignment, fillColor, borderColor, true, "", true, focusable);
		hb.setText(text);
		return hb;
	}

	public static final HeaderBar createSingleLine(int topPos, int maxHeight, byte posMode, byte alignment, int lineCount, boolean bold, boolean shadowed, boolean focusable) {
		// Height fits lineCount lines, capped at maxHeight; the bar spans the full screen width,
		// starts hidden and draws white text.
		int requiredHeight = lineOffset(lineCount);
		if (requiredHeight > maxHeight) {
			requiredHeight = maxHeight;
		}

		HeaderBar hb;
		(hb = new HeaderBar(bold, 0, topPos, Display.screenWidth, requiredHeight, 0, posMode, alignment, 0, 0, false, "", true, focusable)).textColor = 0xffffff;
		hb.visible = false;
		hb.shadowed = shadowed;
		return hb;
	}

	public static final HeaderBar createText(int topPos, int maxHeight, byte posMode, byte alignment, String text, boolean bold, boolean shadowed, boolean focusable) {
		// get text

		char[] txt = text.toCharArray();
		int lineCount = 0;

		// The call that returns a negative index still counts, so one-line text gives lineCount 1.
		for (int idx = 0; idx >= 0; lineCount++) {
			idx = findLineBreak(bold, txt, idx, Display.screenWidth - 4, Display.screenWidth - 4);
		}

		// create header bar that draws static text

		HeaderBar hb = createSingleLine(topPos, maxHeight, posMode, alignment, lineCount, bold, shadowed, focusable);
		hb.setText(text);
		return hb;
	}

	// normal operation

	public final void setScrollStep(int arg) {
		// Positive steps below minStep are raised to it, and a negative minStep forces 0, which
		// turns the reveal off.
		if (arg > 0 && arg < minStep) {
			arg = minStep;
		} else if (minStep < 0) {
			arg = 0;
		}

		scrollStep = arg;
		scrolling = (arg != 0);
	}

	public final void setText(String subjectText) {
		super.markDirty();

		// copy text

		chars = subjectText.toCharArray();
		subjectText.getChars(0, subjectText.length(), chars, 0);

		// cache line breakings

		int idx = 0;
		textLineCount = 0;

		// Each call returns where the next line starts, or a negative value once the rest fits, so
		// the count includes the last line.
		while (idx >= 0) {
			idx = findLineBreak(bold, chars, idx, textAreaWidth - overlap, textAreaWidth);
			textLineCount++;
		}

		// When setCollapsed reports true, the breaks are measured again with textAreaWidth and
		// overlap as they stand after that call.
		if (setCollapsed(textLineCount > lineCount)) {
			idx = 0;
			textLineCount = 0;

			while (idx >= 0) {
				idx = findLineBreak(bold, chars, idx, textAreaWidth - overlap, textAreaWidth);
				textLineCount++;
			}
		}

		// read cached data

		idx = 0;
		lineStarts = new int[textLineCount];
		lineLengths = new int[textLineCount];

		for (int i = 0; i < textLineCount; i++) {
			lineStarts[i] = idx;

			if ((idx = findLineBreak(bold, chars, idx, textAreaWidth - overlap, textAreaWidth)) >= 0) {
				lineLengths[i] = idx - lineStarts[i];
			} else {
				lineLengths[i] = chars.length - lineStarts[i];
			}
		}

		// initialize to start from beginning

		firstLine = revealedChars = 0;
		// Reapplies the current step so that new text starts revealing when a step is set.
		setScrollStep(scrollStep);
	}

	// handle keypress. return true if no scrolling
	// and no more text, so next page should be loaded

	public final boolean handleKey(int keyCode, int action) {
		if (action == 98) {
			return true;
		}

		// While a page is being revealed, keys are swallowed; action 8 ends the reveal so the
		// whole page shows.
		if (scrolling) {
			if (action == 8) {
				scrolling = false;
			}
			return false;
		}

		if (action == 1 && firstLine > 0) {
			firstLine--;
		}
		if (!scrolling && action == 6 && firstLine < textLineCount - lineCount) {
			firstLine++;
		}

		if (action == 8) {

			// reached end?

			if (firstLine >= textLineCount - lineCount) {
				return true;
			}

			// do scrolling effect

			int oldLastLine = firstLine + lineCount;

			firstLine += lineCount;
			if (firstLine > textLineCount - lineCount) {
				firstLine = textLineCount - lineCount;
			}

			if (scrollStep != 0) {
				scrolling = true;
				revealedChars = 0;

				for (int i = firstLine; i < oldLastLine; i++) {
					revealedChars += lineLengths[i];
				}
			}
		}

		return false;
	}

	public final int getProgress() {
		// Percentage of characters up to the end of the shown text. Example: a page starting at 50
		// with lines of 30 and 20 in a 200-character text gives 50.
		int idx = lineStarts[firstLine];

		if (scrolling) {
			idx += revealedChars;

		} else {
			for (int i = firstLine; i < firstLine + lineCount && i < textLineCount; i++) {
				idx += lineLengths[i];
			}
		}

		return (idx * 100) / chars.length;
	}

	public final void paintLines(Graphics gr) {

		// draw scroll bar

		drawScrollBar(gr, firstLine, firstLine + lineCount, textLineCount);

		// draw text

		int ofs = innerTop;
		int totalLen = 0;

		// While scrolling, lines are cut so that at most revealedChars characters are drawn.
		for (int i = firstLine, len; i < textLineCount && i < firstLine + lineCount && (!scrolling || totalLen < revealedChars); totalLen += len) {
			i++;

			// print line

			len = lineLengths[i - 1];
			// Cuts the line that crosses the reveal limit. Example: revealedChars 10 with lines of
			// 6 and 8 draws 6 and 4 characters, leaving totalLen at 10.
			if (scrolling && lineLengths[i - 1] + totalLen > revealedChars) {
				len = revealedChars - totalLen;
			}
			drawAligned(gr, textColor, chars, lineStarts[i - 1], len, ofs, 0, false);

			// proceed with next line

			ofs += lineHeight;
		}

		// do smooth scrolling effect

		if (scrolling) {
			// Reaching the limit means more text remains, so the limit grows by scrollStep;
			// falling short means the page is done.
			if (totalLen >= revealedChars) {
				revealedChars += scrollStep;
			} else {
				scrolling = false;
			}
		}

		if (focusable) {
			// console select settings

			if (collapsed && textLineCount > firstLine + lineCount) {
				// Sub state 3 only for a collapsed bar with lines below the page.
				Display.setSubState((byte) 3);
			} else {
				Display.setSubState((byte) 1);
			}
		}
	}

	public final void paintText(Graphics g) {
		if (!dirty) {
			return;
		}

		super.draw(g);
		paintLines(g);
	}
}
