/*
 * A dialogue scene screen. load reads actors and item-id boundaries from a DataReader, builds a
 * header bar and a choice list, places the sprites and calls reset, which selects the initial
 * items. createItem builds an item type from the id range given by boundaryA to boundaryD. Entry
 * items collect in queue or altQueue, and rebuildMenu turns them into choice-list options. onKey
 * sends keys to the overlay when one is shown and otherwise to currentItem. render draws the
 * background, actors, bars and scroll pattern, then the header or the choices, depending on the
 * current item's id range.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogScreen extends Screen {

	/**
	 * Set when the scene has run at least 10000 ms. While it is set, the next key other than 97 or
	 * 98 becomes action 0.
	 */
	private boolean idle;
	public Effect effect;
	public Vector queue;
	public Vector altQueue;
	public short currentId;
	public Screen overlay;
	public HeaderBar header;
	public ChoiceList choices;
	public Actor[] actors;
	public Actor currentActor;
	public Actor previousActor;
	public short[] initialIds;
	public Item currentItem;
	public boolean altMode;
	public boolean active;
	/**
	 * Upper limits that createItem and render compare item ids against to classify them.
	 */
	private short boundaryA;
	private short boundaryB;
	private short boundaryC;
	private short boundaryD;
	public Image background;
	public String backgroundName;
	public int[] backgroundSize;
	private DataReader reader;
	private boolean initialized;
	/**
	 * Pixel height of the header and choice widgets at the bottom of the screen.
	 */
	private int barSize;
	/**
	 * Static and read only once, the first time it is below 1, then shared by later screens.
	 */
	private static short reserved;
	/**
	 * Running average that paintBars uses to smooth the bar peak.
	 */
	private int smoothedOffset;
	/**
	 * Scroll values are scaled by 1024. Their upper bits select a pattern index, and render clamps
	 * them to the range 0 to 16384.
	 */
	public int scrollX;
	public int targetX;
	public int stepX;
	public int scrollY;
	public int targetY;
	public int stepY;
	/**
	 * Animation steps left before the scroll values snap to their targets.
	 */
	public int frames;

	public DialogScreen(DataReader reader, short startId) {
		this.initialized = false;
		this.reader = reader;
		// Uses the larger of a third of the screen and the screen minus the reserved height. For
		// example, with height 240 and reserved 200, the candidates are 80 and 40, so 80 is used.
		int maxHeight = Display.screenHeight / 3;
		if (reserved < 1) reserved = DataReader.readReservedHeight();
		int min = Display.screenHeight - reserved;
		if (maxHeight < min) maxHeight = min;
		int lines = Widget.linesFor(maxHeight);
		if (lines < 3) lines = 3;
		// Adds one line when the whole lines fall short of the wanted height, so barSize is never
		// below maxHeight.
		if (Widget.lineOffset(lines) < maxHeight) lines++;
		barSize = Widget.lineOffset(lines);
	}

	public final void load() {
		initialized = true;
		queue = new Vector(8, 8);
		altQueue = new Vector(8, 8);
		overlay = null;
		background = null;
		backgroundName = null;
		// Until a scene names its background, render fills the picture's band with colour 0.
		backgroundSize = new int[1];
		// A read failure is caught, and loading continues with whatever was read.
		try {
			byte count = reader.readByte();
			actors = new Actor[count];
			for (int i = 0; i < count; i++) {
				String name = reader.readText();
				actors[i] = Game2.instance.findCharacter(name);
				actors[i].readFrom(reader);
			}
			readItems();
		} catch (Exception e) {}
		createWidgets();
		// Actor 0 is placed at 9/32 of the screen width and the others at 23/32 with the final
		// flag true. reset reads actors[1], so the data must list at least two actors.
		actors[0].sprite.place((Display.screenWidth * 9) >> 5, 0, header.top, false);
		for (int i = 1; i < actors.length; i++) actors[i].sprite.place((Display.screenWidth * 23) >> 5, 0, header.top, true);
		reset();
	}

	public final void createWidgets() {
		header = new HeaderBar(false, 0, Display.screenHeight, Display.screenWidth, barSize, 0, (byte) 1, (byte) 0, 0xffffff, 0, false, "", true, false);
		header.setScrollStep(1);
		choices = new ChoiceList(false, 0, Display.screenHeight, Display.screenWidth, barSize, (byte) 1, (byte) 0, 0xcfffff, 0, 0, 0xcfffff, 0, false, "", true);
	}

	public final void reset() {
		scrollX = 0;
		scrollY = 0;
		targetX = 0;
		targetY = 0;
		stepX = 0;
		stepY = 0;
		queue.removeAllElements();
		altQueue.removeAllElements();
		currentItem = null;
		currentId = -1;
		altMode = false;
		active = true;
		Game2.instance.setFlag(0, -1, false);
		for (int i = 0; i < actors.length; i++) actors[i].reset();
		currentActor = actors[0];
		previousActor = actors[1];
		// The initial ids are selected in order, and each one may run its item and queue further
		// items.
		for (int i = 0; i < initialIds.length; i++) selectItem(initialIds[i]);
		clearOverlay();
		Cache.stopSound();
		effect = null;
	}

	public final void advanceLevel() {
		Game2.instance.level = Game2.instance.nextLevel();
		Game2.instance.flush();
		// Level 0 opens an artwork screen, level 2 a GameScreen and any other level a Game. Both
		// non-zero cases also show a joke.
		switch (Game2.instance.level) {
			case 0:
				Game2.instance.replaceScreen(new ArtworkScreen(true), true);
				return;
			case 2:
				Game2.instance.replaceScreen(new GameScreen(), true);
				Game2.instance.showRandomJoke();
				return;
			default:
				Game2.instance.replaceScreen(new Game(false), true);
				Game2.instance.showRandomJoke();
				return;
		}
	}

	public final void openMainMenu() {
		Game2.instance.replaceScreen(new TitleScreen((byte) 9), true);
	}

	public final void onKey(int keyCode, int action) {
		if (!initialized) load();
		// idle comes from the previous call, so the 10-second check affects the key after it is
		// reached.
		if (idle && action != 97 && action != 98) action = 0;
		idle = Game2.instance.sceneElapsed() >= 10000L;
		if (overlay != null) {
			overlay.onKey(keyCode, action);
			return;
		}
		// Action 99 opens overlay 1 through selectItem(-2), and this call still goes on to tick
		// the actors and pass the key on.
		if (action == 99) selectItem((short) -2);
		if (action == 98 || action == 97) {
			if (effect != null) effect.pause();
			clearOverlay();
			overlay = new Overlay(this, (byte) 0);
			return;
		}
		// Actors tick once per key event, not once per frame.
		for (int i = 0; i < actors.length; i++) actors[i].tick();
		currentItem.handleKey(keyCode, action);
	}

	public final void clearOverlay() {
		overlay = null;
	}

	public final void readItems() {
		// Data order is a count byte, that many id shorts, then the four boundary shorts.
		byte count = reader.readByte();
		initialIds = new short[count];
		for (int i = 0; i < count; i++) initialIds[i] = reader.readShort();
		boundaryA = reader.readShort();
		boundaryB = reader.readShort();
		boundaryC = reader.readShort();
		boundaryD = reader.readShort();
	}

	/**
	 * Draws level bars for the actor opposite actors[0], in the strip from actor 0's sprite to the
	 * right edge. The 11 speckle columns use a fixed seed, so they look the same every frame.
	 */
	private void paintBars(Graphics g) {
		if (Display.screenHeight < 120) return;
		Actor actor = currentActor;
		if (currentActor == actors[0]) actor = previousActor;
		if (actor == null) return;
		int boundary = actors[0].sprite.getRight();
		int baseY = Display.screenHeight / 25;
		int barWidth = Display.screenWidth < 170 ? 2 : 3;
		int numBars = (Display.screenWidth - boundary - 2) / (barWidth + 1);
		int leftEdge = Display.screenWidth - numBars * (barWidth + 1) - 1;
		int seed = 777;
		for (int i = 0; i < 11; i++) {
			seed = seed * 1103515145 + 12345;
			g.setColor((seed & 0xff3f00) + 49407);
			seed = seed * 1103515145 + 12345;
			g.fillRect(leftEdge + i, baseY - 1, 1, ((seed >> 16) & 7) + 1);
		}
		byte by = actor.targets[2];
		int rand = Game2.randomInt(-2, 2);
		// Averages the actor's third target value plus jitter with the last value, then clamps the
		// peak to ±50.
		int newSmooth = (by + rand + smoothedOffset) / 2;
		smoothedOffset = newSmooth;
		if (newSmooth > 50) newSmooth = 50;
		if (newSmooth < -50) newSmooth = -50;
		g.setColor(0);
		g.fillRect(leftEdge, 0, Display.screenWidth - leftEdge, baseY);
		for (int i = 0; i < numBars; i++) {
			// Bar positions spread evenly from -50 to 50. For example, with 11 bars, bar 5 sits at
			// 0.
			int pos = i * 100 / (numBars - 1) - 50;
			int dist = pos - newSmooth;
			if (dist < 0) dist = -dist;
			// Height falls by 10 per unit of distance from the peak and is floored at 64. Distance
			// 0 gives 250, and distance 19 gives 60, which is raised to 64.
			int h = (20 - dist) * 10 + 50;
			if (h < 64) h = 64;
			int shade1 = (h * (7 * i) / 8) / (numBars - 1) + (h >> 3);
			int shade2 = h >> 2;
			int shade3 = (h * 6 * (numBars - 1 - i) / 8) / (numBars - 1);
			int top = shade1;
			if (top < shade2) top = shade2;
			if (top < shade3) top = shade3;
			// Raises all three channels so the brightest one equals h.
			int diff = h - top;
			if (diff > 0) {
				shade1 += diff;
				shade2 += diff;
				shade3 += diff;
			}
			g.setColor(0xffffff & ((shade1 << 16) | (shade2 << 8) | shade3));
			g.fillRect(leftEdge + 1 + i * (barWidth + 1), 1, barWidth, baseY - 2);
		}
		Effect.drawFrameClipped(g, Display.screenWidth - 6, 6, 1);
	}

	public final boolean render(Graphics g) {
		if (overlay != null) return overlay.render(g);
		int panelHeight = Display.screenHeight;
		Widget panel = currentItem.getWidget();
		// When an active item shows a widget, the scroll pattern stops at that widget's top.
		if (panel != null && active) panelHeight = panel.top;
		// The background image loads on the first render after backgroundName is set, and clearing
		// the name makes it load once.
		if (backgroundName != null) {
			backgroundSize = new int[1];
			background = DataReader.loadImageWithColor(backgroundName + ".png", true, backgroundSize);
			backgroundName = null;
		}
		Display.drawCenteredImage(g, background, 0, Display.screenHeight - barSize, backgroundSize[0], Graphics.VCENTER);
		if (effect != null) effect.draw(g, false);
		actors[0].draw(g);
		if (actors[0] == currentActor && previousActor != null) previousActor.draw(g);
		else currentActor.draw(g);
		paintBars(g);
		if (effect != null && !effect.draw(g, true)) effect = null;
		if (scrollX < 0) scrollX = 0;
		else if (scrollX > 16384) scrollX = 16384;
		if (scrollY < 0) scrollY = 0;
		else if (scrollY > 16384) scrollY = 16384;
		if (scrollX >> 10 > 0) Display.drawPattern(g, (scrollX >> 10) - 1, 0, panelHeight);
		if (scrollY >> 10 > 0) Display.drawPattern(g, ((scrollY >> 10) - 1) + 16, 0, panelHeight);
		// Steps the scroll values for the remaining frames, then snaps them to their targets.
		if (frames > 0) {
			scrollX += stepX;
			scrollY += stepY;
			frames--;
		} else {
			scrollX = targetX;
			scrollY = targetY;
		}
		short id = currentItem.id;
		// Ids below A show the header, with bubbles for a thinking actor or else a connector. Ids
		// from A to B show the choices. Ids from C to D show only the header text. Other ids draw
		// neither.
		if (id < boundaryA) {
			if (active) {
				if (currentActor.thinking) {
					header.drawBubbles(g, currentActor.sprite.getFlippedX(), currentActor.sprite.getCenterY());
					header.paintText(g);
				} else {
					header.paintText(g);
					header.drawConnector(g, currentActor.sprite.getMidX(), currentActor.sprite.getCenterY());
				}
			}
		} else if (id < boundaryB) {
			boolean bubble = false;
			char[] ch = choices.selectedChars();
			// Tests the raw label, whose leading '+' paint hides. Labels starting with '[' get no
			// connector.
			if (ch[0] == '+') bubble = true;
			if (active && currentActor == actors[0]) {
				if (bubble) {
					choices.drawBubbles(g, currentActor.sprite.getFlippedX(), currentActor.sprite.getCenterY());
					choices.paint(g);
				} else {
					choices.paint(g);
					if (ch[0] != '[') choices.drawConnector(g, currentActor.sprite.getMidX(), currentActor.sprite.getCenterY());
				}
			}
		} else if (id >= boundaryC && id < boundaryD) {
			header.paintText(g);
		}
		Display.setSelectionIndex((byte) 1);
		if (idle) Display.setSubState((byte) 1);
		return true;
	}

	public final Item createItem(short id) {
		Item item = null;
		try {
			// The item is read from the data at its id, and a failure leaves it null.
			reader.seek(id);
			if (id < boundaryA) item = new SlotStep(reader, false);
			else if (id < boundaryB) item = new Entry(reader);
			else if (id < boundaryC) item = new SetStateItem(reader);
			else if (id < boundaryD) item = new TimedStep(reader);
			else item = new ActionItem(reader);
			item.dialog = this;
			item.id = id;
		} catch (Exception e) {}
		return item;
	}

	/**
	 * Id -2 opens overlay 1 and id -3 opens overlay 2. Repeating the current id rebuilds the menu,
	 * and a new id runs its item. Id -1 removes the current entry and opens overlay 2 if the queue
	 * is then empty. A true result means an overlay or item took over, and the actor deltas are
	 * left uncleared.
	 */
	public final boolean selectItem(short id) {
		if (id == -2) {
			clearOverlay();
			overlay = new Overlay(this, (byte) 1);
			return true;
		}
		if (id == -3) {
			clearOverlay();
			overlay = new Overlay(this, (byte) 2);
			return true;
		}
		if (id != -1) {
			if (id == currentId) {
				rebuildMenu();
				if (altMode) currentItem = (Item) altQueue.elementAt(0);
				else currentItem = (Item) queue.elementAt(0);
			} else {
				currentItem = createItem(id);
				if (currentItem.update()) return true;
			}
		} else {
			if (currentId != -1) {
				removeItem(currentId);
				currentId = -1;
			}
			if (queue.size() == 0) {
				clearOverlay();
				overlay = new Overlay(this, (byte) 2);
				return true;
			}
			altMode = false;
			currentItem = (Item) queue.elementAt(0);
			rebuildMenu();
		}
		if (previousActor != null) previousActor.clearDeltas();
		currentActor.clearDeltas();
		return false;
	}

	/**
	 * Builds a fresh item only to ask for its actor. Special ids and items without an actor fall
	 * back to previousActor.
	 */
	public final Actor actorFor(short id) {
		Actor actor = null;
		if (id != -1 && id != -2 && id != -3) {
			Item item = createItem(id);
			if (item != null) actor = item.getActor();
		}
		if (actor == null) actor = previousActor;
		return actor;
	}

	public final void dispatch(Command cmd) {
		Actor actor = actorFor(cmd.key);
		if (actor != null) actor.nudge(cmd.values);
	}

	/**
	 * Gives the turn back to actors[0] and remembers the speaker in previousActor. Every queued
	 * element must be an Entry, and the active queue needs at least one.
	 */
	public final void rebuildMenu() {
		String[] labels = null;
		if (currentActor != actors[0]) {
			previousActor = currentActor;
			currentActor = actors[0];
		}
		Vector v = altMode ? altQueue : queue;
		int count = v.size();
		labels = new String[count];
		Object[] entries = new Object[count];
		for (int i = 0; i < count; i++) {
			Entry entry = (Entry) v.elementAt(i);
			try {
				labels[i] = entry.text;
				entries[i] = entry;
			} catch (Exception e) {}
		}
		choices.setOptions(labels, entries);
		Entry first = (Entry) v.elementAt(0);
		actors[0].setEmotion(first.emotion, -1);
	}

	/**
	 * Alternate entries go to altQueue and switch to altMode. Child ids that start with -2 clear
	 * the main queue and skip the marker. For example, {-2, 5, 7} clears the queue, adds the
	 * entry, then appends items 5 and 7.
	 */
	public final void addItem(Entry entry) {
		Vector v;
		if (entry.alternate) {
			altMode = true;
			v = altQueue;
		} else {
			v = queue;
		}
		short[] children = entry.childIds;
		short start = 0;
		if (children != null && children[0] == -2) {
			queue.removeAllElements();
			start = 1;
		}
		v.addElement(entry);
		if (children != null) {
			for (int i = start; i < children.length; i++) {
				Item item = createItem(children[i]);
				v.addElement(item);
			}
		}
	}

	public final void removeItem(short id) {
		// In alt mode, or for id -1, only the alternate queue is dropped.
		if (altMode || id == -1) {
			altQueue.removeAllElements();
			altMode = false;
			return;
		}
		Entry entry = takeItem(id);
		// takeItem returns null when the id is not queued, and then there is nothing to unlink.
		if (entry == null) return;
		short[] linked = entry.linkedIds;
		if (linked != null) {
			for (int i = 0; i < linked.length; i++) takeItem(linked[i]);
		}
	}

	/**
	 * Removes and returns only the first queued entry with this id.
	 */
	public final Entry takeItem(short id) {
		Entry entry;
		for (int i = 0; i < queue.size(); i++) {
			entry = (Entry) queue.elementAt(i);
			if (entry.id == id) {
				queue.removeElementAt(i);
				return entry;
			}
		}
		return null;
	}
}
