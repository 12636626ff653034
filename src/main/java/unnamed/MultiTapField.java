/*
 * A one-line text field for phone keypad multi-tap entry. It is also a thread that blinks the
 * caret and commits a staged character after a second without keys. A key press stages
 * pendingChar, and repeating the same key cycles it. commitPending inserts it at the caret and
 * splits text into shownText before the caret and rest after it for drawing. Modes are the bits
 * 0x01 to 0x08, limited by allowedModes, and # steps through them. handleKey, setPaused and the
 * thread's commit check share the object's lock.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MultiTapField extends Thread {
	
	/**
	 * Indexed by keypad digit; the star key uses entry 0. For version 1, the static block swaps
	 * the contents of entries 0 and 1.
	 */
	private static final String[] MULTITAP_CHARACTERS = {
		" 0",
		".,?!1@-_():;/*+",
		"abc2",
		"def3",
		"ghi4",
		"jkl5",
		"mno6",
		"pqrs7",
		"tuv8",
		"wxyz9"
	};
	
	static {
		if (Settings.version == 1) {
			MULTITAP_CHARACTERS[0] = ".,?!0+-()@/:_";
			MULTITAP_CHARACTERS[1] = " 1";
		}
	}
	
	/**
	 * Indexed by modeIndex(mode)-1: 0x01 gives abc, 0x02 Abc, 0x04 ABC and 0x08 123.
	 */
	private static final String[] MODE_CHARACTERS = {"abc", "Abc", "ABC", "123"};
	
	private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	private int x, y;
	private final FormListener owner;
	
	private boolean paused;
	
	private String text;
	
	private String shownText;
	private int shownWidth;
	
	private String rest;
	
	/**
	 * The key whose character is staged, KEY_POUND just after a mode change, which shows the mode
	 * popup, or -1 for none.
	 */
	private int pendingKey;
	private long keyTime;
	private int cycleIndex;
	private byte mode = 0x01;
	private byte allowedModes = 0x0F;
	
	private int maxLength;
	
	private char sep = '.';
	/**
	 * -1 means any number of separators in numeric mode, 0 means none, and n is the limit.
	 */
	private int maxSeparators = -1;
	
	/**
	 * Shown as the caret when no character is staged.
	 */
	private char pendingChar = '|';
	private int pendingWidth;
	private boolean hasPending = false;
	
	private int caret;
	private boolean cursorOn = false;
	private long blinkTime;
	
	public MultiTapField(String s, int length, byte mode, int x, int y, FormListener owner) {
		this.owner = owner;
		
		this.paused = true;
		
		text = (s == null) ? "" : s;
		
		shownText = text;
		rest = "";
		shownWidth = FONT.stringWidth(shownText);
		caret = text.length();
		
		pendingWidth = FONT.charWidth(pendingChar);
		
		blinkTime = System.currentTimeMillis();
		
		this.maxLength = length;
		this.allowedModes = mode;
		this.x = x;
		this.y = y;
		
		// An empty field starts in Abc when allowed. Otherwise the first allowed of abc, ABC and
		// 123 is used, with 123 as the fallback.
		if (text.length() == 0 && this.mode != 0x08 && (allowedModes & 0x02) == 0x02) {
			this.mode = 0x02;
		} else if ((allowedModes & 0x01) == 0x01) {
			this.mode = 0x01;
		} else if ((allowedModes & 0x04) == 0x04) {
			this.mode = 0x04;
		} else {
			this.mode = 0x08;
		}
	}
	
	public final void setSeparator(char c, int max) {
		sep = c;
		maxSeparators = max;
	}
	
	/**
	 * Commits a staged character first, which also moves the caret past it.
	 */
	public final String getText() {
		commitPending();
		return text;
	}
	
	public final void paint(Graphics g) {
		int posX = x + shownWidth;
		int posY = y;
		g.setColor(0xC8C8C8);
		g.setFont(UiResources.font);
		g.drawString(shownText, x, posY, Graphics.BOTTOM | Graphics.LEFT);
		// The popup shows while a character is staged or just after a mode change.
		if (hasPending || pendingKey == Canvas.KEY_POUND) {
			if (pendingKey != Canvas.KEY_POUND) {
				g.setColor(0x395F95);
				g.fillRect(posX, posY - UiResources.lineHeight, pendingWidth + 1, UiResources.lineHeight);
				g.setColor(0xC8C8C8);
			}
			String possibles;
			switch (pendingKey) {
				case Canvas.KEY_POUND:
					possibles = MODE_CHARACTERS[modeIndex(mode)-1];
					break;
				case Canvas.KEY_STAR:
					possibles = MULTITAP_CHARACTERS[0];
					break;
				default:
					if (mode == 0x01) possibles = MULTITAP_CHARACTERS[pendingKey - Canvas.KEY_NUM0];
					else possibles = MULTITAP_CHARACTERS[pendingKey - Canvas.KEY_NUM0].toUpperCase();
			}
			int multiWidth = FONT.stringWidth(possibles);
			final int margin = 2;
			int cx = posX;
			// Keeps the popup's right edge on screen. Example: screenWidth 176, posX 150 and
			// multiWidth 30 give a shift of 185-176 = 9, so cx is 141.
			if (posX + multiWidth + 5 > UiResources.screenWidth) {
				cx -= (posX + multiWidth + 5) - UiResources.screenWidth; // verplaats links
			}
			int cy = posY + 1;
			// Near the bottom of the screen, the popup moves above the line instead.
			if (cy + UiResources.lineHeight > UiResources.bottomY) { // plaats boven de regel
				cy = posY - UiResources.lineHeight*2 - 1;
			}
			Rect multi = new Rect(cx, cy, cx + multiWidth + 5, cy + UiResources.lineHeight);
			UiResources.drawBox(g, multi);
			if (pendingKey != Canvas.KEY_POUND) {
				// Highlights the character at cycleIndex, offset by the width of the characters
				// before it.
				g.fillRect(cx + margin + FONT.substringWidth(possibles, 0, cycleIndex), cy, pendingWidth + 1, UiResources.lineHeight);
			}
			g.setColor(0xC8C8C8);
			g.drawString(possibles, cx + margin, cy + margin, Graphics.LEFT | Graphics.TOP);
		}
		if (cursorOn || hasPending) g.drawChar(pendingChar, posX, posY, Graphics.BOTTOM | Graphics.LEFT);
		if (rest.length() > 0) g.drawString(rest, posX + (paused ? 0 : pendingWidth), posY, Graphics.BOTTOM | Graphics.LEFT);
		
		// While focused, every paint resets the soft keys, and Delete is offered only when the
		// caret is past the start.
		if (!paused) SoftKeys.setKeys(SoftKeys.OK, caret > 0 ? SoftKeys.DELETE : SoftKeys.NONE);
	}
	
	private static int modeIndex(byte m) {
		switch (m) {
			case 0x00:
				return 0;
			case 0x01:
				return 1;
			case 0x02:
				return 2;
			case 0x04:
				return 3;
			case 0x08:
				return 4;
			default:
				return -1;
		}
	}
	
	public final synchronized void handleKey(int keyCode, int gameAction) {
		int key = UiResources.mapKey(keyCode, gameAction);
		int length = text.length();
		if (key == -103) {
			backspace();
		} else if ((key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) || key == Canvas.KEY_STAR) {
			if (length < maxLength) {
				// Numeric mode commits each digit or separator at once, with no cycling.
				if (mode == 0x08) {
					boolean ok = true;
					if (key == Canvas.KEY_STAR) {
						if (maxSeparators == 0) ok = false;
						else if (maxSeparators > 0) {
							// Example: maxSeparators 1 with text "12.5" counts one separator, so
							// another is refused.
							int occurences = 0;
							int pos = 0;
							while ((pos = text.indexOf(sep, pos)) != -1) {
								occurences++;
								pos++;
							}
							if (occurences >= maxSeparators) ok = false;
						}
						if (ok) pendingChar = sep;
					} else pendingChar = Integer.toString(key - Canvas.KEY_NUM0).charAt(0);
					if (ok) {
						hasPending = true;
						commitPending();
					}
				} else {
					String opts;
					if (key == Canvas.KEY_STAR) {
						opts = MULTITAP_CHARACTERS[0];
					} else opts = MULTITAP_CHARACTERS[key - Canvas.KEY_NUM0];
					// Example in abc: pressing 2 three times stages 'c', a fourth press gives '2'
					// and a fifth wraps back to 'a'. A different key commits the staged character,
					// which resets cycleIndex to 0.
					if (key == pendingKey && hasPending) {
						cycleIndex++;
						if (cycleIndex >= opts.length()) cycleIndex = 0;
					} else {
						commitPending();
					}
					int newLength = text.length();
					// Rechecked because the commit above may have filled the field. Example:
					// maxLength 5 with four characters and one staged leaves no room for the new
					// key.
					if (newLength < maxLength) {
						pendingKey = key;
						hasPending = true;
						pendingChar = opts.charAt(cycleIndex);
						if (mode == 0x04 || mode == 0x02) pendingChar = Character.toUpperCase(pendingChar);
						pendingWidth = FONT.charWidth(pendingChar);
						keyTime = System.currentTimeMillis();
					}
				}
			}
		} else if (key == Canvas.KEY_POUND) {
			commitPending();
			// Shifts to the next mode bit, wrapping 0x10 to 0x01 and skipping modes not allowed.
			// allowedModes needs at least one of the four bits for this loop to end. Example: with
			// allowed 0x09, 0x01 moves to 0x08.
			do {
				mode <<= 1;
				if (mode == 0x10) mode = 0x01;
			} while ((mode & allowedModes) != mode);
			pendingKey = Canvas.KEY_POUND;
			keyTime = System.currentTimeMillis();
		} else if (key == Canvas.LEFT) {
			commitPending();
			moveCaret(gameAction);
		} else if (key == Canvas.RIGHT) {
			// Right first accepts a staged character and moves the caret only when nothing is
			// staged.
			if (hasPending) commitPending();
			else moveCaret(gameAction);
		}
		owner.repaint();
	}
	
	/**
	 * Snel tekst-werk uitvoeren om de caret te verzetten.
	 */
	private void moveCaret(int direction) {
		showCursor();
		boolean render = false;
		if (direction == Canvas.LEFT && caret > 0) {
			caret--;
			render = true;
		} else if (direction == Canvas.RIGHT && caret < text.length()) {
			caret++;
			render = true;
		}
		if (render) {
			shownText = text.substring(0, caret);
			shownWidth = FONT.stringWidth(shownText);
			rest = text.substring(caret);
		}
	}
	
	/**
	 * Discards a staged character first; otherwise deletes the character before the caret. Returns
	 * false when there was nothing to remove. Back at the start of the text, it returns to Abc.
	 */
	public final boolean backspace() {
		showCursor();
		pendingKey = -1;
		if (hasPending) {
			hasPending = false;
			cycleIndex = 0;
			pendingChar = '|';
			pendingWidth = FONT.charWidth(pendingChar);
			return true;
		}
		if (caret > 0) {
			caret--;
			shownText = text.substring(0, caret);
			shownWidth = FONT.stringWidth(shownText);
			rest = text.substring(caret + 1);
			text = shownText + rest;
			if (caret == 0 && mode != 0x08 && (allowedModes & 0x02) == 0x02) mode = 0x02;
			return true;
		}
		return false;
	}
	
	private void commitPending() {
		if (!hasPending) return;
		text = text.substring(0, caret) + pendingChar + text.substring(caret);
		// A space typed in Abc, or any '.', keeps or returns the field to Abc, unless it is
		// numeric or Abc is not allowed. Any other character typed in Abc drops to abc, so only
		// the first letter is capitalised.
		if ((mode == 0x02 && pendingChar == ' ') || pendingChar == '.') {
			if (mode != 0x08 && (allowedModes & 0x02) == 0x02) mode = 0x02;
		} else if (mode == 0x02) {
			mode = 0x01;
		}
		caret++;
		// rest is unchanged here, because the text after the caret is not affected by the insert.
		shownText = text.substring(0, caret);
		shownWidth = FONT.stringWidth(shownText);
		pendingChar = '|';
		pendingWidth = FONT.charWidth(pendingChar);
		hasPending = false;
		cycleIndex = 0;
		showCursor();
	}
	
	/**
	 * Restarts the blink phase, so the caret stays visible for about 500 ms after any edit.
	 */
	private void showCursor() {
		cursorOn = true;
		blinkTime = System.currentTimeMillis();
	}
	
	/**
	 * Pausing commits any staged character and hides the caret and popup.
	 */
	public final synchronized void setPaused(boolean pause) {
		if (pause) {
			commitPending();
			cursorOn = false;
			pendingKey = -1;
			paused = true;
		} else {
			showCursor();
			paused = false;
			// the blink thread keeps running while paused, so start it only once
			if (!isAlive()) start();
		}
	}
	
	public final void run() {
		try {
			while (true) {
				if (paused) {
					sleep(500L);
					continue;
				}
				boolean changed = false;
				long now = System.currentTimeMillis();
				// A pending character commits after one second without keys. With the 500 ms sleep
				// this happens 1 to 1.5 s after the press.
				// Checked and committed under handleKey's lock, so a key that comes meanwhile is
				// neither committed twice nor committed at once as if it were a second old.
				synchronized (this) {
					if (now - keyTime >= 1000L) {
						if (hasPending) commitPending();
						pendingKey = -1;
						changed = true;
					}
				}
				// The caret toggles about every 500 to 1000 ms, depending on where the sleep
				// falls.
				if (now - blinkTime > 500L) {
					blinkTime = now;
					cursorOn = !cursorOn;
					changed = true;
				}
				if (changed) owner.repaint();
				sleep(500L);
			}
		} catch (InterruptedException ie) {}
	}
}
