/*
 * Runs the menus and the high-score table. The constructor builds a main menu, points every
 * submenu back to it through parent, and then loads the scores. current names the menu on show,
 * and paint, update and handleKey each branch on it. handleKey turns key codes into navigation,
 * option toggles, exit confirmation and, while selectedRow is set, multi-tap entry of a
 * three-letter name that is then saved. Scores are kept as one record in a RecordStore named
 * GameCanvas.saveName plus "score".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class MenuScreen {
	int baseY;
	private int subIndex;
	
	private Main main;

	Menu current;
	Menu mainMenu;
	private Menu optionsMenu;
	private Menu helpMenu;
	private Menu authorsMenu;
	Menu scoreMenu;
	private Menu exitMenu;

	private MenuItem itemContinue;
	private MenuItem itemNewGame;
	private MenuItem itemScores;
	private MenuItem itemOptions;
	private MenuItem itemAuthors;
	private MenuItem itemHelp;
	private MenuItem itemQuit;

	private MenuItem[] optionsItems;
	private MenuItem[] exitItems;

	private int lastGroup = -1;
	/**
	 * Time of the last letter key during name entry; 0 means no letter is pending, so update
	 * leaves the cursor alone.
	 */
	long lastKeyTime;
	int charIndex;
  public static String defaultName = "AAA";
	/**
	 * Multi-tap letters per key; the switch in handleKey maps '2' to index 0 and '9' to index 7.
	 */
	private String[] keyLetters = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", " "};
	
	/**
	 * Row of the score table whose name is being typed, or -1 when no name is being edited.
	 */
	int selectedRow = -1;
  int cursor = 0;
	/**
	 * handleKey and paint index this up to nameLength-1, so it must already hold that many
	 * characters whenever selectedRow is set.
	 */
	StringBuffer nameBuffer = new StringBuffer(3);

  /**
   * First visible row of the score list. It is kept in 0..5 so that the 5 rows shown stay inside
   * the 10 stored.
   */
  private int scrollOffset;
	private int boardCount = 1;
	int rowCount = 10;
	
	private int nameLength = 3;

	private long blinkTime;

	private char[][][] names;
	public int[][]     scores;
	private int[][]    moves;

	private int[] columnX = new int[2];

	/**
	 * Used as the left x, top y, width and height of the menu panel, then as the gaps before the
	 * options items and before the exit items.
	 */
	private int[] bounds  = new int[] {39, 52, 130, 136, 35, 55};
	private int[] menuOffsets = new int[] {10, 8};
	/**
	 * Offsets from the panel: the rank and score column x, the y of the edited row, the gap before
	 * the list, extra row spacing, and the x of the large name.
	 */
	private int[] columnOffsets = new int[] {25, 120, 100, 26, 4, 44};

	public MenuScreen(Main main) {
		this.main = main;

		names  = new char[boardCount][rowCount][nameLength];
		scores = new int[boardCount][rowCount];
		moves  = new int[boardCount][rowCount];

		{ // main menu
			mainMenu = new Menu(this);

			itemContinue = new MenuItem(this, main.game.continueLabel, Menu.ACTION_RESTART);
			itemNewGame  = new MenuItem(this, main.game.newGameLabel,  Menu.ACTION_NEW);
			itemScores   = new MenuItem(this, main.game.scoresLabel,   Menu.ACTION_SCORES);
			itemOptions  = new MenuItem(this, main.game.optionsLabel,  Menu.ACTION_OPTIONS);
			itemAuthors  = new MenuItem(this, main.game.authorsLabel,  Menu.ACTION_AUTHORS);
			itemHelp     = new MenuItem(this, main.game.helpLabel,     Menu.ACTION_HELP);
			itemQuit     = new MenuItem(this, main.game.exitLabel,     Menu.ACTION_EXIT);

			mainMenu.addItem(itemContinue);
			mainMenu.addItem(itemNewGame);
			mainMenu.addItem(itemScores);
			mainMenu.addItem(itemOptions);
			mainMenu.addItem(itemAuthors);
			mainMenu.addItem(itemHelp);
			mainMenu.addItem(itemQuit);
		}
		{ // submenu
			optionsMenu = new Menu(this);

			optionsMenu.parent = mainMenu;

			optionsItems = new MenuItem[2];
			optionsItems[0] = new MenuItem(this, main.game.difficultyLabel, 51);
			optionsItems[1] = new MenuItem(this, main.game.soundLabel, 52);

			optionsMenu.addItem(optionsItems[0]);
			optionsMenu.addItem(optionsItems[1]);
		}
		{ // help text screen
			helpMenu = new Menu(this);
			helpMenu.parent = mainMenu;
		}
		{ // credits screen
			authorsMenu = new Menu(this);
			authorsMenu.parent = mainMenu;
		}
		{ // scores
			scoreMenu = new Menu(this);
			scoreMenu.parent = mainMenu;
		}

		current = mainMenu;
		
		{ // exit
			exitMenu = new Menu(this);
			exitMenu.parent = mainMenu;
			exitItems = new MenuItem[2];
			exitItems[0] = new MenuItem(this, main.game.yesLabel, 81);
			exitItems[1] = new MenuItem(this, main.game.noLabel, 82);
			exitMenu.addItem(exitItems[0]);
			exitMenu.addItem(exitItems[1]);
		}

		loadScores();

    // Bottom line for the soft-key labels, one glyph height above the lower screen edge.
    baseY = GameCanvas.screenHeight - GameCanvas.font.glyphHeight;
	}

	public final synchronized void update() {
		if (current == scoreMenu && selectedRow != -1) {
      // After more than a second with no further letter key, the cursor moves on, wrapping from
      // the last position to the first. The next key then starts again at its first letter.
      if (lastKeyTime > 0 && GameCanvas.now - lastKeyTime > 1000) {
        cursor++;
        if (cursor >= nameLength) cursor = 0;
        charIndex = 0;
        lastKeyTime = 0;
        GameCanvas.needsRepaint = true;
      }
			// Restarting this stamp every second drives the blink in paint: the cursor letter
			// shows only during the first 500 ms of each second.
			if (System.currentTimeMillis() - blinkTime > 1000) {
				blinkTime = System.currentTimeMillis();
			}
		} else if (current == authorsMenu || current == helpMenu) {
			if (GameCanvas.now - main.game.nextTime > 110) {
				main.game.scrollOffset += 2;
				if (main.game.scrollOffset > GameCanvas.font.glyphHeight) {
					main.game.scrollOffset = 2;
					GameCanvas.lineIndex++;
				}

				if (GameCanvas.lineIndex < GameCanvas.lineCount) {
					main.game.nextTime = GameCanvas.now;
				} else {
					GameCanvas.lineIndex = 0;
				}
			}
		}
	}

	public final void paint(Graphics g) {
		int i, x, y, item, amountOfItems = current.items.size();

		if (current == mainMenu) { // main
			y = bounds[1] + 5;
			x = bounds[0] + bounds[2] / 2;

      i = 0;

      int addition = 0;
			// With no game running, the first item is skipped and the panel starts one row lower;
			// e.g. a glyph height of 10 moves both the text and the background down 11 pixels.
			if (!GameCanvas.gameActive) { i = 1;
      addition = GameCanvas.font.glyphHeight + 1;
      }
      y += addition;

			main.game.fillTiled(bounds[0], bounds[1] + addition, bounds[2], bounds[3] - addition);

			for (; i < amountOfItems; i++) {
				MenuItem item1 = (MenuItem) current.items.elementAt(i);
				item = i == current.selected ? 1 : 0;
				GameCanvas.font.drawString(g, item1.label, item, x, y, Graphics.TOP | Graphics.HCENTER, item == 1);
				y += GameCanvas.font.glyphHeight + 1;
			}

			y = baseY;
			GameCanvas.font.drawString(g, main.game.okLabel, 0, GameCanvas.screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT, false);
		} else if (current == optionsMenu) { // options
			y = bounds[1] + 5;
			x = bounds[0] + bounds[2] / 2;
			
			main.game.fillTiled(bounds[0], bounds[1], bounds[2], bounds[3]);
			GameCanvas.font.drawString(g, main.game.optionsLabel, 0, x, y, Graphics.TOP | Graphics.HCENTER, false);

			y += bounds[4];
			for (i = 0; i < 2; i++) {
				MenuItem item1 = (MenuItem) current.items.elementAt(i);
				item = i == subIndex ? 1 : 0;
				GameCanvas.font.drawString(g, item1.label, item, x, y, Graphics.TOP | Graphics.HCENTER, item == 1);
				
				y += GameCanvas.font.glyphHeight;
				// Under each option its current value: the difficulty name, or on/off for sound.
				String label = i == 0 ? main.game.difficultyNames[GameCanvas.difficulty] : (main.music.enabled ? main.game.onLabel : main.game.offLabel);
				GameCanvas.font.drawString(g, label, item, x, y, Graphics.TOP | Graphics.HCENTER, item == 1);
				
				y += GameCanvas.font.glyphHeight + 10;
			}

			y = baseY;
			GameCanvas.font.drawString(g, main.game.backLabel, 0, GameCanvas.screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT, false);
		} else if (current == scoreMenu) { // scores
			y = bounds[1] + 5;
			x = bounds[0] + bounds[2] / 2;
			main.game.fillTiled(bounds[0], bounds[1], bounds[2], bounds[3]);
			
			GameCanvas.font.drawString(g, main.game.scoresLabel, 0, x, y, Graphics.TOP | Graphics.HCENTER, false);
			
			columnX[0] = bounds[0] + columnOffsets[0];
			columnX[1] = bounds[0] + columnOffsets[1];

			// While editing, the name is drawn large with the cursor letter blinking, 20 pixels
			// per letter. The row being edited is drawn with its rank and score.
			if (selectedRow != -1) { // draw current name
				x = bounds[0] + columnOffsets[5];
				y = bounds[1] + 50;
        int timeSinceBlink = (int) (System.currentTimeMillis() - blinkTime);
				for (i = 0; i < nameLength; i++) {
          if (i != cursor || timeSinceBlink <= 500) {
						GameCanvas.font.drawString(g, (""+nameBuffer.charAt(i)), 0, x, y, Graphics.TOP | Graphics.LEFT, false);
					}
					x += 20;
				}

				y = bounds[1] + columnOffsets[2];
				GameCanvas.font.drawString(g, selectedRow+1 + ". ", 0,  columnX[0], y, Graphics.TOP | Graphics.RIGHT, false);
				GameCanvas.font.drawString(g, nameBuffer.toString(), 0,  columnX[0] + 1, y, Graphics.TOP | Graphics.LEFT, false);
				GameCanvas.font.drawString(g, (""+scores[0][selectedRow]),    0,  columnX[1], y, Graphics.TOP | Graphics.RIGHT, false);

        y = baseY;
        GameCanvas.font.drawString(g, main.game.okLabel, 0, 2, y, Graphics.TOP | Graphics.LEFT, false);        
        GameCanvas.font.drawString(g, main.game.okLabel, 0, GameCanvas.screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT, false);
			} else { // draw all records
				y += columnOffsets[3];
				// Draws rows scrollOffset to scrollOffset+4, e.g. offset 5 shows ranks 6 to 10.
				for (i = scrollOffset; i < scrollOffset + 5; i++) {
					if (selectedRow != i) {
						GameCanvas.font.drawString(g, i + 1 + ". ", 0, columnX[0], y, Graphics.TOP | Graphics.RIGHT, false);
						GameCanvas.font.drawString(g, getName(0, i),   0, columnX[0] + 1, y, Graphics.TOP | Graphics.LEFT, false);
					}
					GameCanvas.font.drawString(g, (""+scores[0][i]), 0, columnX[1], y, Graphics.TOP | Graphics.RIGHT, false);
					y += GameCanvas.font.glyphHeight + columnOffsets[4];
				}

        y = baseY;
        GameCanvas.font.drawString(g, main.game.backLabel, 0, GameCanvas.screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT, false);
			}
		} else if (current == authorsMenu) { // credits screen
      y = baseY;

      GameCanvas.font.drawString(g, main.game.backLabel, 0, GameCanvas.screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT, false);

			y = bounds[1];
			int height = bounds[3];

			main.game.fillTiled(0, y, GameCanvas.screenWidth, height);

			y += 10;
			height -= 20;

			// The clip keeps the scrolling text inside the panel, 10 pixels in from its top and
			// bottom.
			g.setClip(0, y, GameCanvas.screenWidth, height);
			main.game.drawWrapped(main.game.creditsText, GameCanvas.centerX, y - main.game.scrollOffset, Graphics.TOP | Graphics.HCENTER);
		} else if (current == helpMenu) { // help text screen
      y = baseY;

      GameCanvas.font.drawString(g, main.game.backLabel, 0, GameCanvas.screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT, false);

			y = bounds[1];
			int height = bounds[3];

			main.game.fillTiled(0, y, GameCanvas.screenWidth, height);

			y += 10;
			height -= 20;
			g.setClip(0, y, GameCanvas.screenWidth, height);

			main.game.drawWrapped(main.game.helpText, 5, y - main.game.scrollOffset, Graphics.TOP | Graphics.LEFT);
		} else if (current == exitMenu) {
			y = bounds[1] + 5;
			x = bounds[0] + bounds[2] / 2;
			
			main.game.fillTiled(bounds[0], bounds[1], bounds[2], bounds[3]);
			GameCanvas.font.drawString(g, main.game.exitLabel, 0, x, y, Graphics.TOP | Graphics.HCENTER, false);
			
			y += bounds[5];
			for (i = 0; i < 2; i++) {
				MenuItem item1 = (MenuItem) current.items.elementAt(i);
				item = i == current.selected ? 1 : 0;
				GameCanvas.font.drawString(g, item1.label, item, x, y, Graphics.TOP | Graphics.HCENTER, item == 1);
				y += GameCanvas.font.glyphHeight + 1;
			}
			y = baseY;
			GameCanvas.font.drawString(g, main.game.backLabel, 0, GameCanvas.screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT, false);
		}
	}

	public final void handleKey(int keyCode) {
		if (current == scoreMenu && selectedRow != -1) {
      int group = -1;
			switch (keyCode) {
				// Fall-through counts the key: each case above '2' adds one, so '2' gives group 0
				// and '9' gives group 7.
				case '9': group++;
				case '8': group++;
				case '7': group++;
				case '6': group++;
				case '5': group++;
				case '4': group++;
				case '3': group++;
				case '2': {
          group++;
          // A different key starts at its first letter. Pressing the same key again steps through
          // its letters and wraps after the last, e.g. '2' three times gives A, B, then C.
          if (group != lastGroup) {
            charIndex = 0;
            lastGroup = group;
          }

          char symbol = keyLetters[group].charAt(charIndex);
          // The letter replaces the one at the cursor. The cursor itself moves only after the
          // timeout in update or on a left or right key.
          nameBuffer.setCharAt(cursor, symbol);
          charIndex++;

          if (charIndex >= keyLetters[group].length()) {
            charIndex = 0;
          }

          lastKeyTime = System.currentTimeMillis();
          break;
				}
				default: {
					// Codes with absolute value 3 and 4 move the cursor left and right without
					// wrapping, and drop any pending letter.
					if (Math.abs(keyCode) == 3) {
						lastKeyTime = 0;
						charIndex = 0;
						if (cursor > 0) cursor--;
					} else if (Math.abs(keyCode) == 4) {
            lastKeyTime = 0;
            charIndex = 0;
            if (cursor < nameLength - 1) cursor++;
					} else if (Math.abs(keyCode) == 5 || Math.abs(keyCode) == 7) {
            charIndex = 0;
            setName(0, selectedRow, nameBuffer.toString());
						selectedRow = -1;
						cursor = 0;
						mainMenu.selected = 1;
						{
							try {
                // Deleting and recreating the store leaves exactly one record, which a fresh store
                // numbers 1, the ID that loadScores reads.
                final String fileName = GameCanvas.saveName + "score";

                //################## clear old record store ###################

                RecordStore recordStore = RecordStore.openRecordStore(fileName, true);
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(fileName);

                //################## create and insert new ###################

                recordStore = RecordStore.openRecordStore(fileName, true);

                ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
                DataOutputStream writeStream = new DataOutputStream(bufferStream);

                // Each row is 3 chars of 2 bytes plus two 4-byte ints, 14 bytes, so the record
                // holds 140 bytes.
                for (int i = 0; i < boardCount; i++ ) {
                  int j, k;
                  for (j = 0; j < rowCount; j++ ) {
                    for (k = 0; k < nameLength; k++ ) {
                      writeStream.writeChar(names[i][j][k]);
                    }

                    writeStream.writeInt(scores[i][j]);
                    writeStream.writeInt(moves[i][j]);
                  }
                }
                
                writeStream.flush();

                byte[] data = bufferStream.toByteArray();
                recordStore.addRecord(data, 0, data.length);

                bufferStream.close();
                writeStream.close();
                recordStore.closeRecordStore();
              } catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			GameCanvas.needsRepaint = true;
			return;
		}

		if (blinkTime == 1) {
			if (Math.abs(keyCode) == 6) {
				main.music.enabled = true;
				blinkTime = 0;
				main.game.setState(3);
			} else if (Math.abs(keyCode) == 7) {
				main.music.enabled = false;
				blinkTime = 0;
			}
			return;
		}
		
		// A code with absolute value 7 goes back to the parent where there is one; the main menu
		// has none, so it falls through to confirm.
		if (Math.abs(keyCode) == 7 && current.parent != null) {
			current = current.parent;
			GameCanvas.needsRepaint = true;
			return;
		}

		if (keyCode == 53 || Math.abs(keyCode) == 7 || Math.abs(keyCode) == 5) {
			if (current == optionsMenu) {
				if (subIndex == 0) {
					// Difficulty cycles 0, 1, 0. Sound toggles and starts or stops the music at
					// once.
					if (++GameCanvas.difficulty > 1) {
						GameCanvas.difficulty = 0;
					}
				} else {
					main.music.enabled = !main.music.enabled;
					if (main.music.enabled) {
						main.music.play(0, 1);
					} else {
						main.music.stop();
					}
				}
			} else if (current == exitMenu) {
				// Item 0 is yes: it stops the music and quits. Any other item returns to the main
				// menu.
				if (current.selected == 0) {
					try {
						main.music.stop();
						main.quitApp();
					} catch (MIDletStateChangeException mse) {
						mse.printStackTrace();
					}
				} else { 
					current = current.parent;
				}
			} else {
				// The score, credits and help screens have no items, so confirm just returns to
				// the main menu.
				if (current == scoreMenu || current == authorsMenu || current == helpMenu) {
					current = current.parent;
					GameCanvas.needsRepaint = true;
					return;
				}
				if (current.items.size() == 0) {
					return;
				}
				MenuItem item = (MenuItem) current.items.elementAt(current.selected);
				switch(item.action) {
					case Menu.ACTION_RESTART: {
						main.game.restartGame();
						break;
					}
					case Menu.ACTION_NEW: {
						main.game.newGame();
						break;
					}
					case Menu.ACTION_SCORES: {
						current = scoreMenu;
						break;
					}
					case Menu.ACTION_OPTIONS: {
						current = optionsMenu;
						break;
					}
					case Menu.ACTION_AUTHORS: {
						subIndex = 0;
						// The text is rewrapped for the screen width less a margin before the
						// screen is shown.
						main.game.wrapText(main.game.creditsText, GameCanvas.screenWidth - menuOffsets[0], menuOffsets[1]);
						current = authorsMenu;
						break;
					}
					case Menu.ACTION_HELP: {
						subIndex = 0;
						main.game.wrapText(main.game.helpText, GameCanvas.screenWidth - menuOffsets[0], menuOffsets[1]);
						current = helpMenu;
						break;
					}
					case Menu.ACTION_EXIT: {
						subIndex = 0;
						current = exitMenu;
						break;
					}
				}
			}
		} else if (keyCode == 56 || Math.abs(keyCode) == 2) {
			// On the score screen, down scrolls the list. In options it wraps between the two
			// entries. Elsewhere it moves the highlight.
			if (current == scoreMenu) {
				scrollOffset++;
				if (scrollOffset > 5) scrollOffset = 5;
			} else if (current == optionsMenu) {
				subIndex++;
				if (subIndex > 1) {
					subIndex = 0;
				}
			} else {
				current.move(1);
			}
			// Continue is skipped while no game is active, e.g. down from the last item wraps to 0
			// and then moves on to 1.
			if (current == mainMenu && mainMenu.selected == 0 && !GameCanvas.gameActive) {
				mainMenu.move(1);
			}
		} else if (keyCode == 50 || Math.abs(keyCode) == 1) {
			if (current == scoreMenu) {
				scrollOffset--;
				if (scrollOffset < 0) scrollOffset = 0;
			} else if (current == optionsMenu) {
				subIndex--;
				if (subIndex < 0) {
					subIndex = 1;
				}
			} else {
				current.move(-1);
			}
			if (current == mainMenu && mainMenu.selected == 0 && !GameCanvas.gameActive) {
				mainMenu.move(-1);
			}
		}
	}

	private void loadScores() {
		try {
			byte[] data;
      RecordStore recordStore = RecordStore.openRecordStore(GameCanvas.saveName + "score", false);
			// Record 1 holds the whole table in the layout that handleKey writes. A missing store
			// or short data throws, and the catch below fills in defaults.
			data = recordStore.getRecord(1);

			DataInputStream readStream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
			for (int i = 0; i < boardCount; i++) {
				int j, k;
				for (j = 0; j < rowCount; j++) {
					for (k = 0; k < nameLength; k++) {
						names[i][j][k] = readStream.readChar();
					}
					scores[i][j] = readStream.readInt();
					moves[i][j] = readStream.readInt();
				}
			}

			readStream.close();
      recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();

			// The defaults give every row the name "ABC" and scores 10 down to 1.
			int i, j;
			for (i = 0; i < boardCount; i++) {
				for (j = 0; j < rowCount; j++) {
					setName(i, j, "ABC");
					scores[i][j] = rowCount - j;
					moves[i][j] = 0;
				}
			}
		}
	}

	/**
	 * Finds the first row with a strictly lower score and inserts there, pushing later rows down
	 * and dropping the last; ties stay above the new entry. E.g. with the default scores 10..1, a
	 * score of 7 lands in row 4, named "AAA" with moves 0. Returns the row, or -1 if the score
	 * beats none.
	 */
	public final int insertScore(int boardIndex, int score, int move) {
		int j;
		for (j = 0; j < rowCount; j++ ) {
			if (score > scores[0][j]) {
        if (j < rowCount - 1) {
          for (int k = rowCount - 1; k > j;k -- ) {
            setName(0, k, getName(0, k - 1));
            scores[0][k] = scores[0][k - 1];
            moves[0][k]  = moves[0][k - 1];
          }
        }

				setName(0, j, "AAA");
				scores[0][j] = score;
				moves[0][j]  = 0;

				return j;
			}
		}

		return -1;
	}

	/**
	 * Copies the first nameLength characters, so the name must be at least that long.
	 */
	private void setName(int group, int index, String name) {
    for (short c = 0; c < nameLength; c++) {
      names[group][index][c] = name.charAt(c);
    }
  }

  private String getName(int group, int index) {
    StringBuffer str = new StringBuffer(5);
    for (int j = 0; j < nameLength; j++) {
      str.append(names[group][index][j]);
    }
    return str.toString();
  }
}
