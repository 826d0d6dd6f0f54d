import java.util.Vector;

/**
 * The animation layers: up to 15 loaded at once, one per slot of Ui.actorLayers. Slot order is
 * paint order, so a layer placed later is drawn over earlier ones; removing a layer leaves a hole
 * and the other slots keep their index. A layer shows one frame at a time and a frame lists its
 * controls (Resources.open); frames sharing one list keep the built controls. A running layer
 * steps one frame per frame time and stops at a hold frame or at its end; a looping layer wraps
 * at its end instead. A run reaching a hold frame or its last frame posts the layer's "post"
 * events.
 */
public final class Widgets {
	private static GameEngine engine;
	// Per slot: layer id (-1 for a free slot), origin, the slot of the layer that placed it.
	private static int[] ids, xs, ys, owners;
	private static boolean[] hidden;
	// Per slot: time of the next step and the control list that is built.
	private static long[] due;
	private static Vector[] built;
	// Current frame per slot.
	public static int[] currentFrames;
	public static int[] frameCounts;
	// Per slot: 0 plays forward, 1 backward.
	public static int[] directions;
	// Per slot: the first and last frame a run goes between, and whether it goes round.
	private static int[] starts, ends;
	private static boolean[] loops;
	// Bit i is set while slot i is paused, and for a free slot.
	public static int pausedMask;
	// Bit i is set while slot i runs.
	public static int runningMask;
	public static int layerCount;
	// Timer slot of the repeating event 65, which keeps frames coming while a layer runs.
	private static int stepTimer = -1;

	public static final void init(GameEngine e) {
		engine = e;
		ids = new int[15];
		xs = new int[15];
		ys = new int[15];
		owners = new int[15];
		hidden = new boolean[15];
		due = new long[15];
		built = new Vector[15];
		currentFrames = new int[15];
		frameCounts = new int[15];
		directions = new int[15];
		starts = new int[15];
		ends = new int[15];
		loops = new boolean[15];
		clear();
	}

	// Forgets every slot; Ui.reset has already dropped the controls.
	public static final void clear() {
		for (int i = 0; i < 15; i++) {
			ids[i] = -1;
			built[i] = null;
		}
		layerCount = 0;
		// All 15 bits are set, so every free slot counts as paused and isFinished is true for it.
		pausedMask = 0x7FFF;
		runningMask = 0;
	}

	public static final int indexOf(int id) {
		for (int i = 0; i < layerCount; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	public static final boolean isLoaded(int id) {
		return indexOf(id) >= 0;
	}

	// True when the layer is not running, also when it is not loaded.
	public static final boolean isFinished(int id) {
		int i = indexOf(id);
		return i < 0 || (pausedMask & 1 << i) != 0;
	}

	// Loaded, built and done with its play.
	public static final boolean isReady(int id) {
		return isLoaded(id) && isFinished(id);
	}

	public static final boolean isVisible(int index) {
		return ids[index] >= 0 && !hidden[index];
	}

	public static final int layerX(int index) {
		return xs[index];
	}

	public static final void showLayer(int id) {
		playLayer(id, 0, false, true);
	}

	public static final void showLayerFrame(int id, int frame) {
		playLayer(id, frame, false, false);
	}

	public static final void showLayerFrameOnce(int id, int frame, boolean run) {
		playLayer(id, frame, false, run);
	}

	public static final void showLayerOnce(int id, boolean run) {
		playLayer(id, 0, false, run);
	}

	// A placed layer runs from frame; loop keeps it going round.
	public static final void placeLayer(int id, int frame, int backwards, boolean loop) {
		playLayer(id, frame, backwards != 0, true);
		// The OR lets a call turn looping on, but not off when the head asks for "loop".
		loops[indexOf(id)] |= loop;
	}

	/**
	 * Places the layer unless it is loaded, shows frame and either holds it or runs from it. A run
	 * starting on a hold frame stops there at once.
	 */
	public static final void playLayer(int id, int frame, boolean backwards, boolean run) {
		int i = place(id);
		directions[i] = backwards ? 1 : 0;
		setFrame(id, frame);
		setPaused(i, !run || Resources.isHold(id, frame));
	}

	private static int place(int id) {
		int i = indexOf(id);
		if (i >= 0) {
			return i;
		}
		// A new layer goes on top; only with all 15 slots taken up to the top is a hole reused.
		i = layerCount;
		if (i == 15) {
			// Scans from slot 0 for the first free slot.
			for (i = 0; ids[i] >= 0; i++) {
			}
		}
		ids[i] = id;
		// A layer owns itself. A companion's owner is set to the layer that placed it, and
		// removeLastLayers relies on this.
		owners[i] = i;
		xs[i] = ys[i] = directions[i] = currentFrames[i] = 0;
		hidden[i] = false;
		built[i] = null;
		frameCounts[i] = Resources.frameCount(id);
		starts[i] = 0;
		ends[i] = frameCounts[i] - 1;
		// A new slot starts paused, and playLayer decides whether it runs.
		pausedMask |= 1 << i;
		if (i >= layerCount) {
			layerCount = i + 1;
		}
		// "with c x y frame": a companion placed over this layer, at x y, holding frame.
		String[] h = Resources.heads[id];
		// find checks down to index 2 and returns -1 when the key is missing, so "> 0" means
		// found.
		loops[i] = find(h, "loop") > 0;
		int k = find(h, "with");
		int c = k > 0 ? num(h[k + 1], 0) : -1;
		if (c >= 0) {
			// The companion is placed through playLayer, so it takes a later slot and its own
			// "with" is followed too.
			showLayerFrame(c, num(h[k + 4], 0));
			owners[indexOf(c)] = i;
			// Coordinates are parsed directly, so they must be plain numbers, not bindings.
			moveLayer(c, Integer.parseInt(h[k + 2]), Integer.parseInt(h[k + 3]));
			// "with c x y frame last" (last in the head): the companion goes round frame to last
			// instead, and never past its own end.
			if (k + 5 < h.length) {
				int j = indexOf(c);
				starts[j] = num(h[k + 4], 0);
				ends[j] = Math.min(num(h[k + 5], 0), ends[j]);
				loops[j] = true;
				setPaused(j, false);
			}
		}
		return i;
	}

	private static int find(String[] h, String key) {
		for (int k = h.length - 1; k > 1; k--) {
			if (h[k].equals(key)) {
				return k;
			}
		}
		return -1;
	}

	// Jumps to frame and builds it; the paused state does not change.
	public static final void setFrame(int id, int frame) {
		int i = indexOf(id);
		if (i < 0) {
			return;
		}
		currentFrames[i] = frame;
		Vector list = Resources.frame(id, frame);
		// The same list keeps the built controls. Setting built[i] to null forces a rebuild.
		if (list != built[i]) {
			build(i, list);
		}
	}

	/**
	 * Builds the controls of a frame into slot i, at the slot's origin. Control lines:
	 * "S x y code" SpriteItem, code "img" or "img.frame", or "normal|selected" picked by
	 * GameState.cursor; "V x y w h font align text" ValueItem; "T x y w h font align text"
	 * TextLabel; "A x y w h" a plain anchor. A last token "*" registers the control as the next
	 * star, and a token "^k" as a touch target: k 0 to 3 the up, down, left and right arrow
	 * (Ui.arrowButtons), 4 and 5 an overlay's up and down arrow (Ui.sideButtons), 6 the handle of
	 * the scroll bar between arrows 0 and 1, 7 the text it scrolls. "R count dx dy cols first"
	 * ... "E" repeats the lines between for rows first to
	 * first + count - 1, laid out cols per line. Texts are ids, 'words (with _ for a space) or
	 * bindings, see num and text.
	 */
	private static void build(int i, Vector list) {
		Ui.clearLayer(0, i);
		Ui.starCounts[i] = 0;
		built[i] = list;
		int n = 0;
		int rows = 1, dx = 0, dy = 0, cols = 1, first = 0, start = 0, r = 0;
		Widget[] buttons = null;
		ValueItem scrolled = null;
		for (int k = 0; list != null && k < list.size(); k++) {
			String[] t = (String[]) list.elementAt(k);
			char c = t[0].charAt(0);
			if (c == 'R') {
				rows = t[1].charAt(0) == '$' ? Tables.menus[t[1].charAt(1) == 'm' ? GameState.menuId : GameState.pauseMenuId].length : Integer.parseInt(t[1]);
				dx = Integer.parseInt(t[2]);
				dy = Integer.parseInt(t[3]);
				cols = Integer.parseInt(t[4]);
				first = Integer.parseInt(t[5]);
				start = k;
				r = 0;
				// A menu's rows are its touch targets: item buttons on the pause menu, else slot buttons.
				if (t[1].charAt(0) == '$') {
					buttons = new Widget[rows];
					if (t[1].charAt(1) == 'p') {
						Ui.itemButtons = buttons;
					} else {
						Ui.slotButtons = buttons;
					}
				}
				// With no rows, the lines up to "E" are skipped, and "E" then ends the block.
				while (rows == 0 && ((String[]) list.elementAt(k + 1))[0].charAt(0) != 'E') {
					k++;
				}
				continue;
			}
			if (c == 'E') {
				if (++r < rows) {
					// k goes back to the "R" line, and the loop's k++ starts the next row on the
					// first repeated line.
					k = start;
				} else {
					rows = cols = 1;
					dx = dy = first = r = 0;
					buttons = null;
				}
				continue;
			}
			// Example: cols 2, dx 40 and dy 20 put row 3 at +40, +20.
			int x = xs[i] + Integer.parseInt(t[1]) + r % cols * dx;
			int y = ys[i] + Integer.parseInt(t[2]) + r / cols * dy;
			Widget w;
			if (c == 'S') {
				int code = code(t[3], first + r);
				Resources.load(Resources.imageOf(code), Resources.keepsPixels(Resources.imageOf(code)), null);
				w = new SpriteItem((short) x, (short) y, code, (byte) i);
			} else {
				Rect b = new Rect(x, y, x + Integer.parseInt(t[3]), y + Integer.parseInt(t[4]));
				if (c == 'V') {
					w = new ValueItem(b, text(t[7], first + r), (byte) Integer.parseInt(t[5]), (byte) Integer.parseInt(t[6]), (byte) 0);
					// Rows showing list values follow the window, so setFrame builds them again.
					if (t[7].equals("$v")) {
						built[i] = null;
					}
				} else if (c == 'T') {
					w = new TextLabel(b, text(t[7], first + r), (byte) Integer.parseInt(t[6]), (byte) i, (byte) Integer.parseInt(t[5]), (byte) -1);
				} else {
					w = new Widget(b);
				}
			}
			w.layer = (byte) i;
			w.controlId = (byte) n;
			Ui.actorLayers[i][n++] = w;
			// The first control built in each row becomes that row's button.
			if (buttons != null && buttons[r] == null) {
				buttons[r] = w;
			}
			if (t[t.length - 1].equals("*")) {
				Ui.addStar(w);
			}
			for (int m = 3; m < t.length; m++) {
				int role = t[m].charAt(0) == '^' ? t[m].charAt(1) - '0' : -1;
				if (role >= 0 && role < 4) {
					Ui.arrowButtons[role] = w;
				} else if (role == 4 || role == 5) {
					Ui.sideButtons[role - 4] = w;
				} else if (role == 6) {
					Ui.dragTarget = w;
				} else if (role == 7) {
					scrolled = (ValueItem) w;
				}
			}
		}
		if (scrolled != null) {
			Ui.scrolledText = scrolled;
			// The track runs from the bottom of arrow 0 to the top of arrow 1, and the handle must
			// be a SpriteItem.
			scrolled.setScrollRange((SpriteItem) Ui.dragTarget, Ui.arrowButtons[0].bounds.bottom, Ui.arrowButtons[1].bounds.top);
			// setText ran before the scrollbar was set, so the bar is placed now.
			if (scrolled.isOverflowing()) {
				scrolled.updateScrollPos();
			}
		}
		// The first control is drawn first, so it gets the highest depth.
		Ui.layerSizes[i] = n;
		for (int k = 0; k < n; k++) {
			Ui.actorLayers[i][k].depth = (byte) (n - 1 - k);
		}
		Ui.dirty = true;
	}

	private static int code(String t, int row) {
		int k = t.indexOf('|');
		if (k >= 0) {
			t = row == GameState.cursor ? t.substring(k + 1) : t.substring(0, k);
		}
		k = t.indexOf('.');
		// + binds before <<, so "7.2" gives (2 + 1 << 16) + 7 = 196615. The frame is stored plus
		// one, so ".0" differs from a plain code.
		return k < 0 ? Integer.parseInt(t) : (Integer.parseInt(t.substring(k + 1)) + 1 << 16) + Integer.parseInt(t.substring(0, k));
	}

	/**
	 * A number, or a binding: $m row of the current menu, $p row of the pause menu, $r message
	 * text, $d dialog text, $a / $b page title / body, $s rest frame of the volume level, $i / $f /
	 * $l page layer / first page / last page, $v row value of the list on screen 21, 22 or 27.
	 */
	private static int num(String t, int row) {
		if (t.charAt(0) != '$') {
			return Integer.parseInt(t);
		}
		switch (t.charAt(1)) {
			case 'm':
				return Tables.menus[GameState.menuId][row];
			case 'p':
				return Tables.menus[GameState.pauseMenuId][row];
			case 'r':
				return GameState.messageText;
			case 'd':
				return GameState.dialogText;
			case 'a':
				return GameState.pageTitle;
			case 'b':
				return GameState.pageBody;
			case 's':
				return 5 * SoundPlayer.volumeLevel;
			case 'i':
				// The page layer of the text pages; none elsewhere.
				return engine.currentScreen == 16 || engine.currentScreen == 24 ? GameState.pageLayer : -1;
			case 'f':
				return GameState.firstPage;
			case 'l':
				return GameState.lastPage;
			default:
				break;
		}
		// Rows count from listTop; past the end of the list they are empty.
		int k = GameState.listTop + row;
		if (k >= GameState.listSize) {
			return -1;
		}
		switch (engine.currentScreen) {
			case 21:
				return Session.current.table[GameState.calendarWeek][GameState.calendarDay][GameState.calendarSlot][k];
			case 22:
				return GameState.presetIndex != -1 ? TableData.breakpoints[GameState.presetIndex] + 2 * k : GameState.listValues[k];
			default:
				return ScoreTracker.resultTextId((byte) k);
		}
	}

	/**
	 * Text of a control: 'words, $n the row number from 1, $q the quiz question line, $o the
	 * option under the cursor, $c the count of the selected day list, $e the profile name of the
	 * row, $y / $h year / month name of the date picker, $g the quiz percent, $t / $u the name /
	 * number typed in the profile editor, else the text num
	 * gives (-1 is empty).
	 */
	private static byte[] text(String t, int row) {
		switch (t.charAt(t.charAt(0) == '$' ? 1 : 0)) {
			case '\'':
				return ByteArrays.toBytes(t.substring(1).replace('_', ' '));
			case 'n':
				return ByteArrays.toBytes(row + 1 + "");
			case 'q':
				return ScoreTracker.formatQuestionLine();
			case 'o':
				return ScoreTracker.formatLabel(GameState.answerChoice);
			case 'c':
				return ByteArrays.toBytes(Session.current.countAt(GameState.calendarWeek, GameState.calendarDay, GameState.calendarSlot) + "");
			case 'e':
				return Roster.slots[row].isFree() ? Resources.loadText(100) : Roster.slots[row].name;
			case 'y':
				return ByteArrays.toBytes(GameCalendar.currentYear() + "");
			case 'h': {
				// Month names are the "|"-separated entries of text 71.
				byte[] names = Resources.loadText(71);
				int[] sep = ByteArrays.allIndexesOf(names, ByteArrays.toBytes("|"));
				int m = GameCalendar.currentMonth();
				// Month m is the text between separators m - 1 and m. The first starts at 0 and
				// the last runs to the end.
				return ByteArrays.toUpperCase(ByteArrays.copyRange(names, m == 0 ? 0 : sep[m - 1] + 1, m == sep.length ? names.length : sep[m]));
			}
			case 'g':
				return ByteArrays.toBytes(ScoreTracker.getPercent() + "%");
			case 't':
				return GameCalendar.nameValue == null ? new byte[0] : GameCalendar.nameValue;
			case 'u':
				return GameCalendar.numberValue == null ? new byte[0] : GameCalendar.numberValue;
			default:
				int id = num(t, row);
				return id < 0 ? new byte[0] : Resources.loadText(id);
		}
	}

	/**
	 * Sets the origin; the controls move by the change.
	 */
	public static final void moveLayer(int id, int x, int y) {
		int i = indexOf(id);
		if (i < 0) {
			return;
		}
		for (int k = 0; k < Ui.layerSizes[i]; k++) {
			// Controls move by the change from the old origin, so the origin is updated only
			// afterwards.
			Ui.actorLayers[i][k].moveBy(x - xs[i], y - ys[i]);
		}
		xs[i] = x;
		ys[i] = y;
	}

	// By slot index. Resuming runs on from the current frame.
	public static final void setPaused(int index, boolean paused) {
		if (index < 0 || ids[index] < 0) {
			return;
		}
		if (paused) {
			pausedMask |= 1 << index;
		} else {
			pausedMask &= ~(1 << index);
			// The first step after resuming waits a full frame time.
			due[index] = System.currentTimeMillis() + frameTime(index);
			// The timer slot is reused only while it still carries event 65. Otherwise a new one
			// is added.
			if (stepTimer < 0 || Timers.getEvent(stepTimer) != 65) {
				stepTimer = Timers.add(40, 65, true);
			}
			// restart also revives the slot after Timers.stopAll.
			Timers.restart(stepTimer);
			Timers.resume(stepTimer);
		}
		// Kept to 15 bits, one per slot.
		runningMask = ~pausedMask & 0x7FFF;
	}

	private static int frameTime(int i) {
		return Integer.parseInt(Resources.heads[ids[i]][2]);
	}

	// Hidden layers are not painted; what they covered is repainted.
	public static final void setHidden(int id, boolean hide) {
		int i = indexOf(id);
		if (i < 0) {
			return;
		}
		hidden[i] = hide;
		for (int k = 0; k < Ui.layerSizes[i]; k++) {
			Ui.actorLayers[i][k].dirty = true;
			Ui.addRegion(Ui.actorLayers[i][k].bounds, (short) 50, (short) 50);
		}
	}

	public static final void setDirection(int id, int direction) {
		int i = indexOf(id);
		if (i >= 0) {
			directions[i] = direction;
		}
	}

	public static final void remove(int id) {
		int i = indexOf(id);
		if (i >= 0) {
			removeAt(i);
		}
	}

	private static void removeAt(int i) {
		Ui.clearLayer(0, i);
		Ui.starCounts[i] = 0;
		ids[i] = -1;
		built[i] = null;
		pausedMask |= 1 << i;
		runningMask = ~pausedMask & 0x7FFF;
		// Only trailing free slots shrink layerCount. Holes below them stay.
		while (layerCount > 0 && ids[layerCount - 1] < 0) {
			layerCount--;
		}
	}

	/**
	 * Removes the n layers placed last, each with the companions it placed (an overlay closing).
	 */
	public static final void removeLastLayers(int n) {
		for (; n > 0 && layerCount > 0; n--) {
			// from is read once from the top slot, so everything from its owner up is removed,
			// companions included.
			for (int i = layerCount - 1, from = owners[i]; i >= from; i--) {
				if (ids[i] >= 0) {
					removeAt(i);
				}
			}
		}
	}

	/**
	 * Steps every running layer whose frame time is up. A layer stopping at the end of a forward
	 * play places its "then" layer; layer 9 closing backwards performs the pending screen switch.
	 */
	public static final void update() {
		long now = System.currentTimeMillis();
		for (int i = 0; i < layerCount; i++) {
			if ((runningMask & 1 << i) == 0 || now < due[i]) {
				continue;
			}
			due[i] = now + frameTime(i);
			int id = ids[i];
			// last is the end frame in the direction of play.
			int last = directions[i] == 0 ? ends[i] : starts[i];
			int f = currentFrames[i] + (directions[i] == 0 ? 1 : -1);
			if (f < starts[i] || f > ends[i]) {
				// Past either end the frame wraps to the other. With starts 2 and ends 5, a
				// forward step from 5 gives 2.
				f = starts[i] + ends[i] - last;
			}
			setFrame(id, f);
			// "post n": an event posted whenever a run reaches a hold frame or its last frame.
			String[] h = Resources.heads[id];
			// Every "post n" pair in the head is posted, in order.
			for (int k = 3; (Resources.isHold(id, f) || f == last) && k < h.length - 1; k++) {
				if (h[k].equals("post")) {
					Keys.press(Integer.parseInt(h[k + 1]));
				}
			}
			// && binds first. A hold frame always stops the layer, and the last frame stops only a
			// layer that does not loop.
			if (Resources.isHold(id, f) || f == last && !loops[i]) {
				setPaused(i, true);
				if (f == last) {
					ended(i);
				}
			}
		}
		// The shared step timer pauses once no layer runs.
		if (runningMask == 0 && stepTimer >= 0 && Timers.getEvent(stepTimer) == 65) {
			Timers.pause(stepTimer);
		}
	}

	private static void ended(int i) {
		int k = find(Resources.heads[ids[i]], "then");
		// "then" is followed only after a forward play.
		if (k > 0 && directions[i] == 0) {
			showLayerFrame(Integer.parseInt(Resources.heads[ids[i]][k + 1]), 0);
		}
		if (ids[i] != 9 || directions[i] == 0 || GameState.pendingScreen == -1) {
			return;
		}
		short s = GameState.pendingScreen;
		// Cleared before the switch, so the pending screen is used once.
		GameState.pendingScreen = -1;
		if (s == 12) {
			engine.openDialog(GameState.pendingKind, GameState.pendingText, GameState.pendingLeftKey, GameState.pendingConfirm, GameState.pendingConfirmArg, GameState.pendingRightKey, GameState.pendingCancel, GameState.pendingCancelArg, GameState.pendingScreenArg);
		} else if (s == 33) {
			engine.startMiniGame();
		} else {
			engine.switchScreen(s, GameState.pendingScreenArg);
		}
	}
}
