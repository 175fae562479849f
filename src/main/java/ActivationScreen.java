/*
 * Runs the activation screen shown when the trial ends. It combines a four-state machine, a
 * word-wrapped scrollable message area with soft-key labels, and a record store holding the
 * activation flag. endTrial opens the prompt, and setKey stores a key code that handleKey later
 * acts on. The left soft key in the prompt moves to STATE_ACTIVATING, which fills
 * GameMIDlet.gameData with form fields and starts its request. When the request thread calls
 * setState(STATE_RESULT), the reply text is shown and a success is saved. Each message goes
 * through setText, which marks the layout dirty so paint rewraps it on the next frame.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class ActivationScreen {
	
	/**
	 * Set true when endTrial opens this screen and cleared on each exit to MainCanvas; it is
	 * separate from ActivationRequest.activated.
	 */
	public static boolean activated = false;
	
	// <editor-fold defaultstate="collapsed" desc="State">
	public static final byte STATE_ASK_ACTIVATION = 0;
	public static final byte STATE_ASK_ALT_ACTIVATION = 1;
	public static final byte STATE_ACTIVATING = 2;
	public static final byte STATE_RESULT = 3;
	
	private static byte state = STATE_ASK_ACTIVATION;
	/**
	 * Persisted bytes: element 0 set to 1 marks the game as activated and makes endTrial return
	 * false.
	 */
	private static byte[] saveData = new byte[2];
	/**
	 * Chooses where a confirmed activation leads in the result state; endTrial sets it to 0.
	 */
	private static byte pendingAction = 0;
	
	private static int keyCode = 0;
	
	/**
	 * Sets the message for s before storing s, so the next paint draws the new state with its text
	 * already in place.
	 */
	public static void setState(byte s) {
		MusicPlayer.stopMusic();
		switch (s) {
			case STATE_ASK_ACTIVATION:
				setText("Bạn cần kích hoạt \n Trò chơi: Đột Kích - Một game cực hay \n Rất nhiều điều thú vị đang chờ đoán bạn phía trước \n Chỉe cần kích hoạt một lần \n là có thể chơi mãi mãi \n Cảm ơn");
				break;
			case STATE_ASK_ALT_ACTIVATION:
				setText("Thử chơi kết thúc. Hãy kích hoạt toàn bộ trò chơi để thể nghiệm tất cả cảm giác của \"Đột Kích\"");
				break;
			case STATE_ACTIVATING:
				// Rebuilds the body from scratch so a retry does not repeat fields, then starts
				// the request thread; its reply comes back here as STATE_RESULT.
				GameMIDlet.gameData.clearParams();
				GameMIDlet.gameData.addParam("sender", "202");
				GameMIDlet.gameData.addParam("cpId", "YOUR_CP_ID");
				GameMIDlet.gameData.addParam("cpServiceId", "YOUR_CP_SERVICE_ID");
				GameMIDlet.gameData.addParam("fid", "1000");
				GameMIDlet.gameData.addParam("key", GameMIDlet.instance.getAppProperty("key"));
				setText("Kích hoạt . . .");
				GameMIDlet.gameData.startRequest();
				break;
			case STATE_RESULT:
				setText(GameMIDlet.gameData.result);
				// Persists at once, so activation is kept even if the user never presses confirm.
				if (ActivationRequest.activated) {
					saveData[0] = 1;
					saveData();
				}
				break;
		}
		state = s;
	}
	
	public static void paint(Graphics g) {
		// clear background
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		// draw content
		Graphics gr = g;
		int oldClipX = gr.getClipX();
		int oldClipY = gr.getClipY();
		int oldClipW = gr.getClipWidth();
		int oldClipH = gr.getClipHeight();

		// Layout is redone only after setText marks it dirty. Each newline-separated segment (char
		// 10) is wrapped on its own, so an explicit break always starts a new line.
		if (layoutDirty) {
			// calc line layout
				lineHeight = font.getHeight();
				lineCount = 0;
				int lineStart = 0;
				int indexOfNewline = text.indexOf(10);
				char[] chars = text.toCharArray();
				int lastChar = chars.length;
				while (indexOfNewline != -1) {
					wrapLines(chars, lineStart, indexOfNewline);
					lineStart = indexOfNewline + 1;
					indexOfNewline = text.indexOf(10, lineStart);
				}
				if (lineStart < lastChar) {
					wrapLines(chars, lineStart, lastChar);
				}
			// update attribute
				contentHeight = lineCount * lineHeight;
				alignment = alignment;
			// reposition lines
				int n = lineCount;
				while (--n >= 0) {
					// Column 3 holds the x offset: centred for alignment 1, right-aligned for 2,
					// left otherwise. Alignment stays 0 here, so lines start at the left.
					lines[n][3] = (short)(alignment == 1 ? (textWidth - lines[n][2]) / 2 : alignment == 2 ? textWidth - lines[n][2] : 0); // position horizontally
				}
			// Resets scrollY to 0 and recomputes the anchor offsets now that contentHeight is
			// known.
			setViewHeight(viewHeight);
			layoutDirty = false;
		}

		gr.clipRect(textX + offsetX, textY + offsetY, textWidth, viewHeight);
			// Only lines overlapping the view are drawn; for example lineHeight 12, scrollY 30 and
			// viewHeight 100 give firstLine 2 and lastLine 141 / 12 = 11 (exclusive).
			int firstLine = scrollY / lineHeight;
			int lastLine = (scrollY + viewHeight + lineHeight - 1) / lineHeight;
			if (lastLine > lineCount) {
				lastLine = lineCount;
			}
			gr.setColor(textColor);
			gr.setFont(font);
			int fontTop = textY + offsetY - scrollY + firstLine * lineHeight;
			char[] chars = text.toCharArray();
			for (int i = firstLine; i < lastLine; ++i) {
				short[] ln = lines[i];
				// Anchor 20 is TOP|LEFT, so each line is placed by its top-left corner.
				gr.drawChars(chars, ln[0], ln[1], textX + offsetX + ln[3], fontTop, 20);
				fontTop += lineHeight;
			}
			gr.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

		switch (state) {
			case STATE_ASK_ACTIVATION:
				g.setColor(0x0fffffff);
				// Anchors 36 and 40 pin the soft-key labels to the bottom-left and bottom-right
				// corners of the 176x208 screen.
				g.drawString("Xác nhận", 0, 208, 36);
				g.drawString("Trở về", 176, 208, 40);
				break;
			case STATE_ASK_ALT_ACTIVATION:
				g.setColor(0x0fffffff);
				g.drawString("Xác nhận", 0, 208, 36);
				g.drawString("Trở về", 176, 208, 40);
				break;
			case STATE_ACTIVATING:
				break;
			case STATE_RESULT:
				g.setColor(0x0fffffff);
				g.drawString(ActivationRequest.activated ? "Xác nhận" : "Thử lại", 0, 208, 36);
				g.drawString(ActivationRequest.activated ? "" : "Trở về", 176, 208, 40);
				break;
		}
	}
	
	public static void handleKey() {
		// down key or '8'
		if (keyCode == -2 || keyCode == 56) {
			scroll(font.getHeight());
			keyCode = 0;
		}
		// up key or '2'
		if (keyCode == -1 || keyCode == 50) {
			scroll(-font.getHeight());
			keyCode = 0;
		}
		// -6 is the left soft key, -7 the right soft key
		switch (state) {
			case STATE_ASK_ACTIVATION:
				if (keyCode == -6) {
					setState(ActivationScreen.STATE_ACTIVATING);
					keyCode = 0;
				}
				if (keyCode == -7) {
					setState(ActivationScreen.STATE_ASK_ALT_ACTIVATION);
					keyCode = 0;
				}
				break;
			case STATE_ASK_ALT_ACTIVATION:
				if (keyCode == -6) {
				   setState(STATE_ASK_ACTIVATION);
				   keyCode = 0;
				}
				if (keyCode == -7) {
					 // Declining leaves the screen without activating; the save rewrites whatever
					 // flag is already held.
					 activated = false;
                     MainCanvas.setState((byte) 2);
                     saveData();
                     keyCode = 0;
				}
				break;
			case STATE_ACTIVATING:
				break;
			case STATE_RESULT:
				if (keyCode == -6) {
                    // On success the flag is saved again before leaving, then pendingAction picks
                    // the next canvas state.
                    if (ActivationRequest.activated) {
                        saveData[0] = 1;
                        saveData();
			            activated = false;
                        switch (pendingAction) {
                            case 0:
                                MainCanvas.setState((byte) 15);
                                break;
                            case 1:
                                DrawQueue.releaseImage(19);
                                GameMIDlet.gameScreen.main.stageId = 0;
                                MainCanvas.setState((byte) 1);
                                break;
                            case 2:
                                DrawQueue.releaseImage(19);
                                GameMIDlet.gameScreen.main.loadProgress();
                                MainCanvas.setState((byte) 1);
                                break;
                        }
                    } else {
                        // A failed attempt returns to the trial-over prompt, whose left key goes
                        // back to the activation prompt for a retry.
                        setState(STATE_ASK_ALT_ACTIVATION);
                    }
                    keyCode = 0;
                }
				if (keyCode == -7) {
					if (!ActivationRequest.activated) {
			            activated = false;
                        MainCanvas.setState((byte) 2);
                        saveData();
                        keyCode = 0;
                    }
					keyCode = 0;
				}
				break;
		}
	}
	
	/**
	 * Ends the trial: opens the activation screen, which returns to the stage-end curtain once
	 * activated. Returns false, and opens nothing, when the game is already activated.
	 */
	public static boolean endTrial() {
		// saveData[0] is written as 1 after a successful result, so a stored activation skips the
		// screen.
		if (saveData[0] == 1) {
			return false;
		}
		pendingAction = 0;
		activated = true;
		setState(STATE_ASK_ACTIVATION);
		return true;
	}
	
	public static void setKey(int key) {
		keyCode = key;
	}
	
	public static void clearKey() {
		keyCode = 0;
	}
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Persistent">
	private static byte[] readRecords(int id) {
		RecordStore rs = null;
		byte[] data;
		try {
			// The store is named "9". A missing store makes openRecordStore throw, which gives
			// null, so loadData falls back to {0, 0}.
			rs = RecordStore.openRecordStore(String.valueOf(9), false);
			int n = rs.getNumRecords();
			int length = 0;
			// Records are numbered from 1; their sizes are summed first so all records fit
			// back-to-back in one array.
			for (int i = 1; i <= n; ++i) {
				length += rs.getRecordSize(i);
			}
			data = new byte[length];
			int offset = 0;
			for (int i = 1; i <= n; ++i) {
				offset += rs.getRecord(i, data, offset);
			}
		} catch(Throwable t) {
			data = null;
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Throwable t) {}
		}
		return data;
	}
	
	private static boolean writeRecords(int id, byte[] records) {
		// Chunk size for each record: 768 << 10 = 786432 bytes.
		final int SECTOR = 768 << 10;
		String n = String.valueOf(9);
		RecordStore rs = null;
		boolean success = true;
		try {
			// Deletes any existing store first so the write replaces the old data rather than
			// appending to it; a null records array only deletes.
			String[] list = RecordStore.listRecordStores();
			if (list != null) {
				for (int i = 0; i < list.length; ++i) {
					if (n.equals(list[i])) {
						RecordStore.deleteRecordStore(n);
						break;
					}
				}
			}
			if (records != null) {
				rs = RecordStore.openRecordStore(n, true);
				// Rounds up, so the 2-byte save data needs (2 + 786431) / 786432 = 1 record.
				final int numRecords = (records.length + SECTOR - 1) / SECTOR;
				int offset = 0;
				for (int i = 1; i <= numRecords; ++i) {
					int rLen = records.length - offset;
					if (rLen > SECTOR) {
						rLen = SECTOR;
					}
					rs.addRecord(records, offset, rLen);
					offset += rLen;
				}
			}
		} catch(Throwable t) {
			success = false;
		}
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Throwable t) {}
		}
		return success;
	}
	
	private static void saveData() {
		writeRecords(9, saveData);
	}
	
	public static void loadData() {
		byte[] data = readRecords(9);
		if (data != null) {
			saveData = data;
		} else {
			saveData = new byte[]{0, 0};
		}
	}
	// </editor-fold>
	
	// <editor-fold defaultstate="collapsed" desc="Text">
	private static String text;
	
	private static int textX = 0, textY = 0, textWidth = 0, textColor = 0;
	private static int viewHeight = 0, contentHeight = 0, scrollY = 0;
	private static int offsetX = 0, offsetY = 0, anchor = 20;
	private static int lineHeight = 0;
	private static short[][] lines = new short[5][4];
	private static int lineCount = 0;
	private static int alignment = 0;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static boolean layoutDirty = true;

	/**
	 * Resets position, width and colour for every message and marks the layout dirty, so the next
	 * paint rewraps it.
	 */
	private static void setText(String text) {
		ActivationScreen.text = text;
		textX = 5;
		textY = 5;
		textWidth = 171;
		textColor = 0x00ffffff;
		layoutDirty = true;
		
		setAnchor(anchor);
		// View height leaves room for three font lines and a margin; for example, font height 14
		// gives 208 - 42 - 10 = 156.
		setViewHeight(208 - font.getHeight() * 3 - 10);
	}

	private static void setViewHeight(int viewHeight) {
		// Non-positive heights fall back to the content height, so all lines show without
		// scrolling.
		ActivationScreen.viewHeight = viewHeight > 0 ? viewHeight : contentHeight;
		scrollY = 0;
		setAnchor(anchor);
	}

	/**
	 * Clamps scrollY to 0..contentHeight - viewHeight; when the content fits inside the view,
	 * scrolling is ignored.
	 */
	private static void scroll(int delta) {
		if ((viewHeight) > (contentHeight)) { // fit, no allow scroll
			return;
		}
		scrollY += delta;
		if (scrollY >= contentHeight - viewHeight) {
			scrollY = contentHeight - viewHeight;
		}
		if (scrollY < 0) {
			scrollY = 0;
		}
	}

	/**
	 * Splits chars[start, endIndex) into lines no wider than textWidth, appending [start, count,
	 * width] entries to lines and advancing lineCount.
	 */
	private static void wrapLines(char[] chars, int start, int endIndex) {
		int maxWidth = textWidth;
		int lineStart = start;
		while (lineStart < endIndex) {
			int safepoint = lineStart;
			// The first guess is half the width in characters (171 >> 1 = 85), capped at the
			// segment end.
			int lineEnd = (endIndex > lineStart + (maxWidth >> 1) ? lineStart + (maxWidth >> 1) : endIndex);
			int heighpoint = lineEnd;
			// binary search for the longest run that fits the width
			for (; safepoint < lineEnd && lineEnd <= heighpoint; ) {
				int lineWidth = font.charsWidth(chars, lineStart, lineEnd - lineStart);
				if (lineWidth < maxWidth) {
					safepoint = lineEnd;
					lineEnd = lineEnd + heighpoint >> 1;
				} else if (lineWidth > maxWidth) {
					heighpoint = lineEnd;
					lineEnd = safepoint + lineEnd >> 1;
				} else {
					break;
				}
			}
			// when the line breaks at a space, that space is not drawn
			boolean dropSpace = false;
			if (lineEnd < endIndex) {
				if (chars[lineEnd] != 32) {
					// Looks back over the last third of the line for a space to break at, so a
					// word is not split; if none is found, the line breaks mid-word.
					int left = lineEnd - ((lineEnd - lineStart) / 3);
					for (int j = lineEnd - 1; j > left; --j) {
						if (chars[j] == 32) {
							lineEnd = j + 1;
							dropSpace = true;
							break;
						}
					}
				} else {
					dropSpace = true;
					lineEnd++;
				}
			}
			// Doubles the lines table when it is full; it starts with room for 5 lines.
			if (lineCount == lines.length) {
				short[][] newLines = new short[lineCount << 1][4];
				System.arraycopy(lines, 0, newLines, 0, lineCount);
				lines = newLines;
			}
			lines[lineCount][0] = (short)lineStart; // start
			// The count leaves out the dropped space, while the next line still starts after it.
			lines[lineCount][1] = (short)(lineEnd - lineStart + (dropSpace ? -1 : 0)); // count
			lines[lineCount][2] = (short)font.charsWidth(chars, lineStart, lines[lineCount][1]); // width
			++lineCount;
			lineStart = lineEnd;
		}
	}

	private static void setAnchor(int anchor) {
		ActivationScreen.anchor = anchor;
		offsetX = offsetY = 0;
		// Maps the Graphics anchor bits: HCENTER (1) and RIGHT (8) shift x, VCENTER (2) and BOTTOM
		// (32) shift y. The default 20 (TOP|LEFT) leaves both offsets at 0.
		if ((anchor & 1) != 0) {
			offsetX = -(textWidth >> 1);
		} else if ((anchor & 8) != 0) {
			offsetX = -textWidth;
		}
		if ((anchor & 2) != 0) {
			offsetY = -(viewHeight >> 1);
		} else if ((anchor & 32) != 0) {
			offsetY = -viewHeight;
		}
	}
	// </editor-fold>
	
}
