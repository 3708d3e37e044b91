import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * All state is static and shared, so only one screen can exist at a time. Synthetic key events go
 * through instance, which must be set before a touch release is processed.
 */
public final class GameScreen extends GameCanvas
		implements Runnable {

	private static final short D_NUM = 114;

	private static int[] intTable;
	private static int intValue;
	private static byte[] headerChunkType = "IHDR".getBytes();
	private static byte[] endChunkType = "IEND".getBytes();
	private static byte[] imageBuffer = new byte[200312];
	private static boolean loadFlag;
	private static int imageLength;
	private static byte[] imageCopy = new byte[200312];
	private static Image sprites[] = new Image[161];
	private static int resourceIndex;
	private static boolean[] enabledFlags;
	private static int soundIndex;
	private static PlayerListener playerListener = new SoundListener();
	private static Font titleFont = Font.getFont(64, 1, 16);
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static int selectedIndex;
	private static int lastFontKey = -1;
	private static int lastImageKey = -1;
	private static int stateValue;
	private static int stateParam;
	private static int stateExtra;
	private static int frameBudget;
	private static boolean blinkPhase;
	private static int animPhase;
	//keyRepeat,keyPressed
	private static int keyRepeat[] = new int[4];
	private static byte[] flagData;
	private static byte[] assetHeaders;
	private static short assetIndex[];
	private static boolean optionFlag;
	private static boolean hasMenu;
	private static boolean dirty;
	private static int loadingDots;
	private static int touchX;
	private static int touchY;
	private static boolean menuReleased;
	//language translation
	private static String labels[] = new String[84];
	private static boolean inMenu = false;
	private static int[] keyQueue = new int[20];
	private static boolean[] keyDown = new boolean[D_NUM];
	private static boolean[] found = new boolean[20];
	private static int frameCounter = 0;
	private static Graphics graphics;
	private static boolean needsRepaint = false;
	private static boolean canYield;
	private static boolean hasSecondaryAction;
	private static boolean fading;
	private static boolean isLoading;
	private static boolean drawPending;
	private static GameScreen instance;
	private static boolean inputLocked;
	private static boolean fireHeld;
	private static boolean isDialog;
	private static boolean confirmDialogOpen;
	private static int itemCounts[] = new int[5];
	private static int itemSlots[] = new int[8];
	private static int activeIndex;
	private static int activeSlot;
	private static int hintCount;
	private static int combo;
	private static int menuStart;
	private static int menuEnd;
	private static int visibleRows;
	private static int cameraY;
	private static boolean hasScroll;
	private static int levelUpCount;
	private static int cameraOffset;
	private static int bonusTimer;
	private static boolean bossActive;
	private static int bossX;
	private static int bossY;
	private static int pageCount;
	private static int buttonX;
	private static int buttonY;
	private static int buttonWidth;
	private static int brushSize;
	private static int splashFrame;
	private static int progressOffset;
	private static Actor[] actors;
	private static Cell[] actors2;
	private static int menuPageCount;
	private static boolean isPanelOpen;
	private static int bulletY;
	private static int bulletBase;
	private static int bonusX;
	private static int lastMarker;
	private static boolean cursorFired;

	/**
	 * Drains the queued events and empties the queue. found[i] marks a press and its absence a
	 * release. Every queued key must be below D_NUM because it indexes keyDown.
	 */
	private static void processKeys() {
		if (inMenu) {
			inMenu = false;
			// menuReleased is true for exactly one pass after inMenu was set.
			menuReleased = true;
		} else {
			menuReleased = false;
		}
		for (int i = 0; i < frameCounter; i++) {
			int key = keyQueue[i];
			if (found[i]) {
				keyDown[key] = true;
				if (bonusTimer != 0) {
					boolean handled = false;
					// Bit 0 of bonusTimer enables left/right paging, and bit 1 enables tap
					// handling on key 97. A key handled here skips all later handling.
					if ((bonusTimer & 1) == 1) {
						//left
						if (keyMatches(key, 196629)) {
							handleKey(4);
							handled = true;
						}
						//right
						else if (keyMatches(key, 196632)) {
							handleKey(2);
							handled = true;
						}
					}
					if (!handled && (bonusTimer & 2) == 2 && keyMatches(key, 97)) {
						bossActive = false;
						//check range valid
						if (touchX > buttonX && touchY > buttonY && touchX < buttonX + buttonWidth && touchY < buttonY + brushSize) {
							if (!isInTopZone() && !isInBottomZone())
								bossActive = true;
							bossX = cameraOffset;
							bossY = touchY;
						}
					}
					if (handled)
						continue;
				}
				if (!fading) {
					if (inputLocked)
						continue;
					if (isDialog) {
						if (keyMatches(key, 262171))
							activateItem(11, 1);
						if (keyMatches(key, 196639))
							activateItem(12, 1);
						if (keyMatches(key, 196629)) {
							levelUpCount--;
							if (levelUpCount < 0)
								levelUpCount = 0;
						}
						if (keyMatches(key, 196632)) {
							levelUpCount++;
							if (levelUpCount >= pageCount - 1)
								levelUpCount = pageCount - 1;
						}
					} else if (fireHeld) {
						if (confirmDialogOpen && keyMatches(key, 393253)) {
							fireHeld = false;
							showMenu();
							resetInput();
						}
					} else {
						switch (combo) {
							case 0:
							case 5: {
								int direction = 0;
								if (keyMatches(key, 196629))
									direction = -1;
								if (keyMatches(key, 196632))
									direction = 1;
								// Keeps stepping, wrapping at both ends, until it reaches a slot
								// whose asset entry is zero. hintCount must be above zero.
								while (direction != 0) {
									blinkPhase = true;
									animPhase = frameBudget;
									activeSlot += direction;
									if (activeSlot < 0)
										activeSlot = hintCount - 1;
									if (activeSlot >= hintCount)
										activeSlot = 0;
									// cameraY carries 10 fraction bits. With row spacing 20 and
									// slot 3, cameraY becomes 60 << 10 = 61440, and 61440 / 20 >>
									// 10 gives top row 3.
									int top = cameraY / getRowSpacing() >> 10;
									int bottom = top + visibleRows;
									if (activeSlot <= top)
										cameraY = activeSlot * getRowSpacing() << 10;
									if (activeSlot >= bottom)
										cameraY = (activeSlot - visibleRows + 1) * getRowSpacing() << 10;
									short slotId = assetIndex[251 + ((itemSlots[activeSlot] << 2) + 2)];
									if (slotId == 0)
										direction = 0;
								}
								int itemId;
								itemId = itemSlots[activeSlot];
								if (keyMatches(key, 262171) ||
										keyMatches(key, 196651) ||
										keyMatches(key, 196654)) {
									int counts = 1;
									// The first code keeps the default count of 1.
									if (keyMatches(key, 262171)) {
									} else if (keyMatches(key, 196651)) {
										counts = 2;
									} else if (keyMatches(key, 196654))
										counts = 3;
									activateItem(itemId, counts);
								}
								break;
							}
							case 2: {
								if (itemCounts[activeIndex] == 5) {
									gridKeys: {
										boolean up = keyMatches(key, 196608);
										boolean down = keyMatches(key, 196611);
										boolean left = keyMatches(key, 196614);
										boolean right = keyMatches(key, 196617);
										if (up || down || left || right) {
											// The labeled break skips the cursor move when
											// clampScroll reports true.
											if (clampScroll())
												break gridKeys;
											resetTimer();
										}
										if (up)
											moveCursorUp();
										else if (down)
											moveCursorDown();
										else if (left) {
											if (bonusX > 0)
												bonusX--;
											else {
												bonusX = 3;
												moveCursorUp();
											}
										} else if (right) {
											int mx = currentCellIndex();
											// Moving right from column 3, or from cell 70, wraps
											// to column 0 of the next row.
											if (bonusX < 3 && mx != 70)
												bonusX++;
											else {
												bonusX = 0;
												moveCursorDown();
											}
										}
										if (keyMatches(key, 196626)) {
											popState();
											resetTimer();
											resetInput();
										}
										if (keyMatches(key, 97)) {
											lastMarker = touchY;
											bulletBase = bulletY;
											cursorFired = true;
										}
									}
								}
								// Case 2 always continues, so it never reaches the check for code
								// 196639 below.
								if (!keyMatches(key, 196629) && !keyMatches(key, 196632))
									continue;
								blinkPhase = true;
								animPhase = frameBudget;
								continue;
							}
							default:
								break;
						}
						if (keyMatches(key, 196639)) {
							if (activeIndex == 0) {
								if (hasSecondaryAction)
									activateItem(8, 1);
								else
									activateItem(4, 1);
							} else {
								activateItem(10, 1);
							}
						}
					}
				} else {
					if (!(keyMatches(key, 196626) && hasPendingAction()) &&
							!(keyMatches(key, 262156) && processState())) {
						switch (menuPageCount) {
							case 4:
							case 5:
							case 6:
							case 10: {
								Actor c = actors[1];
								int target = -1;
								// The checks are not exclusive, so the last matching key wins.
								if (keyMatches(key, 196608)) {
									target = 0;
								}
								if (keyMatches(key, 196611)) {
									target = 3;
								}
								if (keyMatches(key, 101)) {
									target = 1;
								}
								if (keyMatches(key, 107)) {
									target = 2;
								}
								if (keyMatches(key, 105)) {
									target = 4;
								}
								if (keyMatches(key, 99)) {
									target = 5;
								}
								// The direction for left and right depends on the current cell's
								// open flag: left gives 4 or 5, right gives 2 or 1.
								int doorbit = actors2[c.cellIndex].open ? 1 : 0;
								if (keyMatches(key, 196614)) {
									target = doorbit + 4;
								} else if (keyMatches(key, 196617)) {
									target = 2 - doorbit;
								}
								if (target >= 0) {
									int sourceDoor = 0;
									setActorTarget(c, neighborCell(c.cellIndex, target, true));
								}
								break;
							}
							default:
								break;
						}
						switch (menuPageCount) {
							case 4: {
								if (keyMatches(key, 131088)) {
									Actor cur = actors[1];
									int originCellIndex;
									originCellIndex = cur.cellIndex;
									selectTile(originCellIndex);
								}
								break;
							}
							case 9: {
								int direction = 0;
								if (keyMatches(key, 196617)) {
									direction = 1;
								}
								if (keyMatches(key, 196608)) {
									direction = 1;
								}
								if (keyMatches(key, 196614)) {
									direction = -1;
								}
								if (keyMatches(key, 196611)) {
									direction = -1;
								}
								// This is called even when no direction key matched, with
								// direction 0.
								moveSelection(direction);
								if (keyMatches(key, 131088)) {
									Actor c = actors[0];
									tryChooseSlot(currentKeyIndex(), c.cellIndex);
								}
								break;
							}
							default:
								break;
						}
						if (!keyMatches(key, 97)) {
							isPanelOpen = true;
							if (menuPageCount == 4) {
								updatePanelState(true);
							} else if (menuPageCount == 9) {
								updatePanelState(false);
							}
						}
					}
				}
			} else if (keyDown[key]) {
				keyDown[key] = false;
				if (!fading) {
					if (combo == 2 && !keyMatches(key, 196639)) {
						if (itemCounts[activeIndex] == 5) {
							handlePointer(key);
						}
					}
					if (!hasScroll && keyMatches(key, 97)) {
						// Taps in the top and bottom zones become a press and release of 59 or 58.
						if (bonusTimer == 0 &&
								(combo == 0 || combo == 5) &&
								combo != 2) {
							if (isInBottomZone()) {
								instance.keyPressed(58);
								instance.keyReleased(58);
								continue;
							}
							if (isInTopZone()) {
								instance.keyPressed(59);
								instance.keyReleased(59);
								continue;
							}
						}
						// touches on the bottom strip act as soft keys
						if (touchY > 396 && (!handleTouch() || isDialog)) {
							if (touchX < 120 - getFontHeight(1024)) {
								instance.keyPressed(62);
							} else if (touchX > 120 + getFontHeight(1024)) {
								instance.keyPressed(63);
							}
							if (bonusTimer == 0 && combo != 2) {
								if (isTouchInZone(1))
									instance.keyPressed(61);
								if (isTouchInZone(0))
									instance.keyPressed(60);
							}
						} else if (isTouchInZone(1)) {
							instance.keyPressed(61);
						} else if (isTouchInZone(0)) {
							instance.keyPressed(60);
						} else if (!isDialog && (combo == 0 || combo == 5) && handleTouch()) {
							// This is the first entry of the list that code 262171 names, which
							// starts at assetIndex[27].
							instance.keyPressed(assetIndex[27] - 50);
							continue;
						}
						if (combo == 4) {
							instance.keyPressed(assetIndex[27] - 50);
						}
					}
					// hasScroll is cleared on every release outside fading.
					hasScroll = false;
				} else {
					handleFadeKey(key);
				}
			}
		}
		frameCounter = 0;
	}

	// codes of 0x10000 and above name a list in assetIndex: length in the high half, start in the low half
	private static boolean isKeyHeld(int code) {
		if (code >= 0x10000) {
			for (int idx = 0; idx < (code >> 16); idx++) {
				short val = assetIndex[(code & 0xFFFF) + idx];
				// Entries at or above D_NUM are skipped because keyDown has only D_NUM slots.
				if (val < D_NUM && keyDown[val])
					return true;
			}
			return false;
		}
		if (code < D_NUM) {
			return keyDown[code];
		}
		return false;
	}

	/**
	 * This uses the same list encoding: 262171 is 0x4001B, which checks assetIndex[27] through
	 * assetIndex[30].
	 */
	private static boolean keyMatches(int keyCode, int keyCode2) {
		if (keyCode2 < 0x10000)
			return keyCode == keyCode2;
		for (int idx = 0; idx < (keyCode2 >> 16); idx++) {
			if (assetIndex[(keyCode2 & 0xFFFF) + idx] == keyCode)
				return true;
		}
		return false;
	}

	private void requestRepaint() {
		// canYield is cleared first, so waitForPaint sees only the completion of this paint.
		canYield = false;
		needsRepaint = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics pG) {
		lastFontKey = -1;
		// Unrequested paints draw nothing and leave canYield unchanged.
		if (!needsRepaint)
			return;
		needsRepaint = false;
		DirectUtils.getDirectGraphics(pG);
		graphics = pG;
		if (isLoading) {
			if (dirty) {
				String loading = labels[18];
				// The dots cycle through 1, 2 and 3.
				for (int i = 0; i < 1 + (loadingDots % 3); i++)
					loading = new StringBuffer().append(loading).append('.').toString();
				loadingDots++;
				// The box is sized from the text with three dots, so it stays the same size as the
				// dots change. Its width adds a quarter: text 80 wide gives a box 100 wide.
				int textWidth = measureText(0, new StringBuffer().append(labels[18]).append("...").toString());
				int width = textWidth + (textWidth >> 2);
				int heightY = titleFont.getHeight();
				// The box spans from 216 minus 1.5 font heights to 216 plus 0.5 font heights. The
				// black copy, offset one pixel left and two down, acts as a shadow.
				int posY = 216 - (heightY >> 1) - heightY;
				graphics.setColor(0);
				graphics.fillRect(120 - (width >> 1) - 1, posY + 2, width, heightY << 1);
				graphics.setColor(7829367);
				graphics.fillRect(120 - (width >> 1), posY, width, heightY << 1);
				graphics.setColor(16777215);
				graphics.drawRect(120 - (width >> 1), posY, width, heightY << 1);
				drawText(0, loading, 120 -
						(measureText(0, new StringBuffer().append(labels[18]).append("...").toString()) >> 1),
						216, 36);
				dirty = false;
			} else {
				// splashFrame cycles 0, 1, 2, and any other value restarts at 0.
				if (splashFrame >= 0 && splashFrame < 3) {
					splashFrame++;
					if (splashFrame >= 3)
						splashFrame = 0;
				} else splashFrame = 0;
				if (!hasMenu) {
					graphics.setColor(15467);
					graphics.fillRect(0, 0, 240, 432);
				} else {
					clearScreen();
					graphics.setColor(16449387);
					drawText(1024, labels[18], 120, 206, 33);
				}
				if (hasMenu) {
					int posX = 55;
					int posY = 216;
					drawFrame(0, 55, 216, 20, 0);
					switch (splashFrame) {
						case 0:
							posX += 37;
							posY += 23;
							break;
						case 1:
							posX += 97;
							posY += 24;
							break;
						case 2:
							posX += 63;
							posY += 37;
							break;
						default:
							break;
					}
					drawFrame(1, posX, posY, 33, 0);
				} else {
					graphics.setColor(16777215);
					graphics.fillRect(38, 224, 164, 20);
					// The clip keeps the moving block inside the 160-wide track. The full-screen
					// clip is restored right after.
					setClipRect(40, 226, 160, 16);
					graphics.setColor(16711680);
					graphics.fillRect(40 + progressOffset, 226, 15, 16);
					setClipRect(0, 0, 240, 432);
					// The block moves 15 pixels a frame and restarts once its offset passes 160.
					progressOffset += 15;
					if (progressOffset > 160)
						progressOffset = 0;
				}
			}
		} else if (!fading) {
			renderFrame();
		} else {
			drawScene();
		}
		// This signals waitForPaint that a requested paint has finished.
		canYield = true;
	}

	// shows the loading screen and waits until it has been painted
	private static void waitForPaint() {
		// If a paint is already pending, this returns at once instead of waiting on it.
		if (!canYield)
			return;
		drawPending = false;
		isLoading = true;
		instance.requestRepaint();
		// Yields until paint sets canYield. isLoading stays set only for the length of this wait.
		do {
			try {
				Thread.yield();
			} catch (Exception e) {
			}
		} while (!canYield);
		isLoading = false;
	}
}
