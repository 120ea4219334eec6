/*
 * A scrolling list of text options in which each row holds a label's characters and a paired value
 * object. setOptions loads rows and values, and it collapses the widget when the rows would
 * overflow lineCount. moveUp, moveDown, pageUp and recallScroll change the selection or scroll
 * inside a long selected entry, and they keep firstVisible so the selection stays on screen. paint
 * draws from firstVisible at scrollPos and stores in pendingScroll where the selected entry's
 * first drawn line ended, which moveDown and recallScroll then use. create sizes and centres a
 * list from its labels.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceList extends Widget {

	/**
	 * Static, so it is shared by every list; each constructor overwrites it with markerSize.
	 * Continuation lines are narrowed by this width.
	 */
	private static int rowSpan;
	public static String yesLabel;
	public static String noLabel;
	private final int selectedTextColor;
	private final int highlightColor;
	private boolean showHints;
	private char[][] rows;
	private Object[] values;
	public int selectedIndex;
	public boolean wrapsToStart;
	public boolean wrapsToEnd;
	/**
	 * Index of the first row paint draws.
	 */
	private int firstVisible;
	/**
	 * Character offset into the selected row where drawing starts when the list has scrolled
	 * inside a long entry.
	 */
	private int scrollPos;
	/**
	 * Set by paint to the break position after the selected entry's first drawn line, or 0 when
	 * there is nothing more to show.
	 */
	private int pendingScroll;
	/**
	 * Built once from yesLabel and noLabel when the class loads, so later assignments to those
	 * labels do not change this array.
	 */
	private static final String[] defaultOptions;

	static {
		yesLabel = "Yes";
		noLabel = "No";
		defaultOptions = new String[] { yesLabel, noLabel };
	}

	public ChoiceList(boolean bold, int left, int top, int width, int height, byte style, byte align, int fillColor, int borderColor, int textColor, int textColor2, int highlightColor, boolean decorated, String title, boolean collapsed) {
		super(bold, left, top, width, height, 0, style, align, fillColor, borderColor, decorated, title, true, collapsed, false);
		this.textColor = textColor;
		selectedTextColor = textColor2;
		this.highlightColor = highlightColor;
		rowSpan = markerSize;
	}

	public final Object selectedValue() {
		return values[selectedIndex];
	}

	public final char[] selectedChars() {
		return rows[selectedIndex];
	}

	/**
	 * Replaces the value and the label of every option equal to old, not only the first one. Each
	 * value must be non-null because equals is called on it.
	 */
	public final void replaceOption(String old, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(old)) {
				values[i] = value;
				rows[i] = value.toCharArray();
			}
		}
	}

	/**
	 * The first line is measured at full width and later lines are measured at textAreaWidth -
	 * rowSpan, as paint lays them out. A negative break ends the loop. For example, a label that
	 * wraps once gives a position and then a negative break, so the count is 2.
	 */
	public final int countRows(char[] text) {
		int cursor = findLineBreak(bold, text, 0, textAreaWidth, textAreaWidth);
		int count;
		for (count = 1; cursor >= 0; count++) cursor = findLineBreak(bold, text, cursor, textAreaWidth - rowSpan, textAreaWidth - rowSpan);
		return count;
	}

	/**
	 * Stops summing once the rows exceed lineCount. For example, with lineCount 3 and two labels
	 * of 2 rows each, m reaches 4 at n = 1, so n < 2 and the list collapses. The count runs only
	 * while the list is not collapsed.
	 */
	public final void setOptions(String[] labels, Object[] values) {
		super.markDirty();
		selectedIndex = 0;
		rows = new char[labels.length][];
		for (int i = 0; i < labels.length; i++) rows[i] = labels[i].toCharArray();
		this.values = values;
		firstVisible = 0;
		if (!collapsed) {
			int m = 0;
			int n;
			for (n = 0; n < labels.length; n++) {
				m += countRows(rows[n]);
				if (m > lineCount) break;
			}
			setCollapsed(n < labels.length);
		}
		scrollPos = 0;
	}

	/**
	 * This override also resets the selection and scrolling, so setOptions calls super.markDirty
	 * to make its own reset explicitly.
	 */
	public final void markDirty() {
		super.markDirty();
		selectedIndex = 0;
		firstVisible = 0;
		scrollPos = 0;
	}

	/**
	 * Action 1 moves up, 2 pages up, 5 recalls the pending scroll, 6 moves down and 97 jumps to an
	 * end. Only action 8 returns true.
	 */
	public final boolean onKey(int keyCode, int action) {
		switch (action) {
			case 1:
				moveUp();
				break;
			case 2:
				pageUp();
				break;
			case 5:
				recallScroll();
				break;
			case 6:
				moveDown();
				break;
			case 8:
				return true;
			case 97:
				// The jump goes through the wrap of moveUp or moveDown, which also scrolls the list to
				// the row.
				if (wrapsToEnd) {
					// With index 0 and no scroll, moveUp takes its wrap branch to the last row.
					selectedIndex = 0;
					scrollPos = 0;
					moveUp();
				} else if (wrapsToStart) {
					// Clearing pendingScroll makes moveDown take its wrap branch back to row 0
					// instead of scrolling.
					selectedIndex = rows.length - 1;
					pendingScroll = 0;
					moveDown();
				}
				break;
		}
		return false;
	}

	public final void pageUp() {
		// This finds the line break just before the current scroll position, stepping back one
		// line within a long entry. The lines are broken as paint breaks them: the first at full
		// width, the continuation lines narrower by rowSpan.
		if (scrollPos > 0) {
			int lastPos = 0;
			char[] row = rows[selectedIndex];
			int pos = 0;
			int lineWidth = textAreaWidth;
			// For example, with scrollPos 20 and breaks at 10, 20 and 30, pos goes from 0 to 10
			// and then to 20, leaving lastPos 10, so the view moves back one line.
			while (pos < scrollPos) {
				lastPos = pos;
				pos = findLineBreak(bold, row, pos, lineWidth, lineWidth);
				lineWidth = textAreaWidth - rowSpan;
			}
			scrollPos = lastPos;
		}
	}

	/**
	 * Scrolling inside the entry is undone before the selection moves. At the top, the selection
	 * wraps to the last row. Otherwise it moves to the previous row, and firstVisible follows it
	 * upward if needed.
	 */
	public final void moveUp() {
		if (scrollPos > 0) {
			pageUp();
		} else if (selectedIndex <= 0) {
			selectedIndex = rows.length - 1;
			scrollPos = 0;
			pendingScroll = 0;
			firstVisible = selectedIndex;
			// Walks firstVisible back while the rows still fit. For example, with lineCount 4 and
			// row heights 2, 1 and 2 going upward, the offsets are 2, 3 and then 5 > 4, so the
			// walk stops one row back.
			int offset = countRows(rows[firstVisible]);
			while (firstVisible > 0) {
				firstVisible--;
				offset += countRows(rows[firstVisible]);
				if (offset > lineCount) {
					firstVisible++;
					break;
				}
			}
		} else {
			selectedIndex--;
			scrollPos = 0;
			if (firstVisible > selectedIndex) firstVisible = selectedIndex;
		}
	}

	public final void recallScroll() {
		if (pendingScroll > 0) scrollPos = pendingScroll;
	}

	/**
	 * If paint found more of the selected entry past its first line, moveDown scrolls into it
	 * before moving on. Otherwise it advances, or wraps to 0 from the last row.
	 */
	public final void moveDown() {
		if (pendingScroll > 0) {
			recallScroll();
		} else if (selectedIndex >= rows.length - 1) {
			selectedIndex = 0;
			scrollPos = 0;
			pendingScroll = 0;
			firstVisible = 0;
		} else {
			selectedIndex++;
			scrollPos = 0;
			pendingScroll = 0;
			int total = 0;
			// Drops leading rows until the span up to the selection fits, but never past the
			// selection. An entry taller than lineCount therefore ends up first.
			for (int i = firstVisible; i <= selectedIndex; i++) total += countRows(rows[i]);
			while (total > lineCount && firstVisible < selectedIndex) {
				total -= countRows(rows[firstVisible]);
				firstVisible++;
			}
		}
	}

	public final void paint(Graphics graphics) {
		// Nothing is drawn unless the widget was marked dirty.
		if (!dirty) return;
		draw(graphics);
		int y = innerTop;
		int i = firstVisible;
		int pos = scrollPos;
		int offset = 0;
		char[] row = rows[i];
		pendingScroll = 0;
		for (int line = 0; i < rows.length && line < lineCount; line++) {
			boolean selected = i == selectedIndex;
			if (visible && selected) {
				graphics.setColor(highlightColor);
				graphics.fillRect(left + 1, y, width - 2, lineHeight);
			}
			// A selected entry that starts partway through shows marker 2 and indents its first
			// line by rowSpan.
			if (selected && line == 0 && scrollPos > 0) {
				drawMarker(graphics, textLeft + (markerSize >> 1) - 1, y + (lineHeight >> 1), (byte) 2);
				offset = rowSpan;
			}
			// A leading '+' is skipped and never drawn. DialogScreen reads it to choose speech
			// bubbles.
			if (pos == 0 && row[0] == '+') pos = 1;
			int end = findLineBreak(bold, row, pos, textAreaWidth - offset, textAreaWidth - offset);
			// Records where the selected entry's first visible line ends so that moveDown and
			// recallScroll can continue from there.
			if (line == 0 && selected) pendingScroll = end;
			// Marker 3 shows that the selected entry continues below the last visible line.
			if (selected && line == lineCount - 1 && end > 0) {
				drawMarker(graphics, textLeft + (markerSize >> 1) - 1, y + (lineHeight >> 1), (byte) 3);
			}
			drawAligned(graphics, selected ? selectedTextColor : textColor, row, pos, end - pos, y, offset, selected && showHints);
			y += lineHeight;
			// A negative break means the row is finished, so the next row starts at full width.
			// Otherwise the continuation line is indented.
			if (end < 0) {
				i++;
				if (i < rows.length) row = rows[i];
				pos = 0;
				offset = 0;
			} else {
				pos = end;
				offset = rowSpan;
			}
		}
		int scrollPending = i;
		// Once the loop has passed the selected row, all of that row was shown and there is
		// nothing left to scroll into.
		if (i > selectedIndex) pendingScroll = 0;
		drawScrollBar(graphics, selectedIndex, selectedIndex + 1, rows.length);
		if (showHints) Display.setSubState((byte) 2);
		if (showHints) Display.setSelectionIndex((byte) 2);
	}

	/**
	 * Width is the widest label plus 30, raised to the title width, plus 3 when the height is
	 * capped, and clamped to the screen. Height fits every label, capped at maxHeight, which is
	 * never below three lines. Style 1 places the top at screen height, style 2 at half; other
	 * styles use 0.
	 */
	public static final ChoiceList create(String[] labels, byte style, int maxHeight, String title, int selectedIndex) {
		int minHeight = lineOffset(3);
		if (maxHeight < minHeight) maxHeight = minHeight;
		int maxTextWidth = 0;
		for (int i = 0; i < labels.length; i++) {
			int w = textWidth(labels[i].toCharArray(), 0, labels[i].length(), false);
			if (w > maxTextWidth) maxTextWidth = w;
		}
		maxTextWidth += 30;
		int titleWidth = labelWidth(title);
		if (maxTextWidth < titleWidth) maxTextWidth = titleWidth;
		int height = lineOffset(labels.length);
		if (height > maxHeight) {
			height = maxHeight;
			maxTextWidth += 3;
		}
		if (maxTextWidth > Display.screenWidth) maxTextWidth = Display.screenWidth;
		int top = 0;
		switch (style) {
			case 1:
				top = Display.screenHeight;
				break;
			case 2:
				top = Display.screenHeight >> 1;
				break;
		}
		// Subtraction binds tighter than the shift, so this is (screenWidth - width) / 2, which
		// centres the list.
		int left = Display.screenWidth - maxTextWidth >> 1;
		ChoiceList list = new ChoiceList(false, left, top, maxTextWidth, height, style, (byte) 2, 0xe9aeff, 0x300040, 0x300040, 0xffffff, 0x6a0092, true, title, false);
		// The labels also serve as values, so selectedValue returns the label String.
		list.setOptions(labels, labels);
		list.setBackground(0xf7ccff, 0xbe7acc);
		// Assigned after setOptions, which resets the selection to 0.
		list.selectedIndex = selectedIndex;
		list.showHints = true;
		return list;
	}

	/**
	 * yes selects index 0, the yesLabel entry of defaultOptions.
	 */
	public static final ChoiceList createYesNo(String title, boolean yes, byte style) {
		return create(defaultOptions, style, Display.screenHeight, title, yes ? 0 : 1);
	}
}
