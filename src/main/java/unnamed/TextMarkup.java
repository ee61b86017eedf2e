package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class TextMarkup {
	public String label;
	public String markup;
	public static int[] palette;
	public int scrollOffset;
	public int blinkPhase;
	public byte clipMode = 0;
	public int revealLimit;
	public int revealStep = 20;
	public int lineWidth;
	public int lineHeight;
	public int totalWidth;
	public TextMarkup linked;
	public boolean noShadow = false;

	private static int parseColorCode(int ch) {
		if (ch >= '0' && ch <= '<') {
			return palette[ch - 48];
		}
		if (ch >= 'b' && ch <= 122) {
			String value = (String) AppMain.stringCache.get(String.valueOf(ch), AppMain.tick);
			return Integer.parseInt(value);
		}
		return 0;
	}

	// wraps text into markup blocks at max width, returns current pos
	public final int wrapText(String text, int start, int maxWidth, char tag, char altTag) {
		try {
			StringBuffer sb = new StringBuffer(text.length() - start + 1);
			sb.append((char) 27);
			sb.append(tag);
			sb.append('\t');
			int pos = start;
			blinkPhase = 0;
			scrollOffset = 0;
			lineWidth = 0;
			this.markup = "";
			lineHeight = AppMain.fontHeight + 2;

			activeTag = tag;
			while (pos < text.length()) {
				char ch = text.charAt(pos);
				if (ch == 27) { // ESC
					pos++;
					if (pos < text.length()) {
						sb.append('\t');
						sb.append((char) 27);
						ch = text.charAt(pos);
						if (ch == 'a') {
							ch = altTag;
						}
						sb.append(ch);
						sb.append('\t');
						activeTag = ch;
					}
				} else if (ch == '{') {
					int end = text.indexOf('}', pos);
					if (end > pos) {
						if (end > pos + 1) {
							String code = text.substring(pos + 1, end);
							String colorCode = null;
							int width = 18;
							int height = 18;

							int sep;
							if (code.startsWith("@")) {
								// "@" codes produce no inline element
							} else if (code.startsWith("`")) {
								code = code.substring(1);
								Image img = (Image) AppMain.imageCache.get(code, AppMain.tick);
								if (img != null) {
									width = img.getWidth();
									height = img.getHeight();
									colorCode = new StringBuffer().append((char) 3).append(code).toString();
								}
							} else if (code.startsWith(".")) {
								sep = code.indexOf("|");
								if (sep == -1) {
									code = code.substring(1);
								} else {
									code = code.substring(1, sep);
								}
								height = 24;
								width = 32;
								colorCode = new StringBuffer().append((char) 4).append(code).toString();
							} else {
								sep = code.indexOf("$");
								String modifier;
								if (sep == -1) {
									modifier = null;
								} else {
									modifier = code.substring(sep + 1);
									code = code.substring(0, sep);
								}

								boolean iconFound = false;
								for (int i = 0; i < AppMain.iconNames.length; i++) {
									if (code.equals(AppMain.iconNames[i])) {
										colorCode = new StringBuffer().append((char) 1).append(i).toString();
										iconFound = true;
										if (modifier != null && !"".equals(modifier)) {
											colorCode = new StringBuffer().append(colorCode).append((char) 7).append(modifier).toString();
										}
										break;
									}
								}

								if (!iconFound) {
									for (int j = 0; j < AppMain.petNames.length; j++) {
										if (code.equals(AppMain.petNames[j])) {
											width = 10;
											height = 10;
											iconFound = true;
											colorCode = new StringBuffer().append((char) 2).append(j).toString();
											break;
										}
									}
								}

								if (!iconFound) {
									width = 20;
									height = 20;
									String pt = "\u0005";
									int prev = 0;
									boolean exit = false;

									int statusSep;
									for (statusSep = code.indexOf("&", 0); !exit; statusSep = code.indexOf("&", prev)) {
										String entry;
										if (statusSep == -1) {
											entry = code.substring(prev);
											exit = true;
										} else {
											entry = code.substring(prev, statusSep);
										}

										for (int i = 0; i < AppMain.statusNames.length; i++) {
											if (entry.equals(AppMain.statusNames[i])) {
												pt = new StringBuffer().append(pt).append(i).append((char) 6).toString();
												break;
											}
										}

										prev = statusSep + 1;
									}

									colorCode = new StringBuffer().append(pt).append((char) 7).toString();
									if (modifier != null && !"".equals(modifier)) {
										colorCode = new StringBuffer().append(colorCode).append(modifier).toString();
									} else {
										colorCode = new StringBuffer().append(colorCode).append("n").toString();
									}
								}
							}

							if (colorCode != null) {
								if (lineHeight < height) {
									lineHeight = height;
								}

								if (lineWidth + width < maxWidth || lineWidth == 0) {
									sb.append('\t');
									sb.append(colorCode);
									sb.append('\t');
									lineWidth += width;
								} else {
									break; // line wrap
								}
							}
						}

						pos = end;
					} else {
						pos = text.length();
					}
				} else if (ch == 24) {
					sb.append('\t');
					sb.append(text.substring(pos));
					pos++;
					break;
				} else if (ch == 26) {
					pos++;
					break;
				} else {
					int charW = ch >= 32 ? AppMain.font.charWidth(ch) : 0;
					if (lineWidth + charW > maxWidth) {
						break; // line wrap
					}

					lineWidth += charW;
					sb.append(ch);
				}

				pos++;
			}

			sb.append('\t');
			this.markup = sb.toString();
			return pos;
		} catch (Exception e) {
			return 1000;
		}
	}

	public final void drawText(Graphics g, int clr, int x, int y, boolean scroll) {
		try {
			int baseX = x;

			if (clipMode == 1) {
				g.setClip(x, y, revealLimit, lineHeight);
			} else if (clipMode == 2) {
				g.setClip(0, 0, 0, 0);
			} else {
				if (totalWidth == 0) {
					totalWidth = lineWidth;
				}

				g.setClip(baseX, 0, totalWidth, AppMain.screenHeight);
			}

			int pos = 0;
			int curX = x + scrollOffset;
			if (clipMode == 0) {
				revealLimit = 1000;
			} else if (clipMode == 1) {
				if (revealLimit < lineWidth) {
					revealLimit += revealStep;
				} else {
					clipMode = 0;
				}
			}

			int ch;

			while ((ch = markup.indexOf('\t', pos)) >= pos) {
				int lineY = y;
				if (ch > pos) {
					String fragment = markup.substring(pos, ch);
					char first = fragment.charAt(0);
					String code;
					if (first == 27) {
						clr = parseColorCode(fragment.charAt(1));
					} else if (first == 3) {
						code = fragment;
						if (AppMain.imageCache != null) {
							Image img = (Image) AppMain.imageCache.get(code.substring(1), AppMain.tick);
							if (img != null) {
								if (clipMode == 0) {
									g.setClip(baseX, lineY, totalWidth, lineHeight);
								}

								int drawY = lineY + (lineHeight / 2 - img.getHeight() / 2);
								if (revealLimit >= curX) {
									g.drawImage(img, curX, drawY, 20);
								}

								curX += img.getWidth();
							}
						}
					} else if (first == 1) {
						code = fragment;
						int drawY = lineY + (lineHeight / 2 - 9);
						int modIdx = code.indexOf("\u0007");
						if (revealLimit >= curX) {
							AppMain.iconSprites.drawIcon(g, curX, drawY, Integer.parseInt(code.substring(1, modIdx == -1 ? code.length() : modIdx)));
						}

						if (modIdx != -1) {
							String mod = code.substring(modIdx + 1);

							for (int i = 0; i < mod.length(); i++) {
								char c = mod.charAt(i);
								if (c == 'n') {
									break;
								}

								if (c != '?' && revealLimit >= curX) {
									AppMain.iconSprites.drawDigit(g, curX + 18 - mod.length() * 7 + i * 7, drawY + 8, c - 48);
								}
							}
						}

						curX += 18;
					} else if (first == 5) {
						code = fragment;
						int drawY = lineY + (lineHeight / 2 - 10);
						int statusCount = 0;

						for (int i = code.indexOf((char) 6, 1); i != -1; i = code.indexOf((char) 6, i + 1)) {
							++statusCount;
						}

						String count = code.substring(code.indexOf("\u0007") + 1);
						for (int i = 0; i < count.length(); i++) {
							char c = count.charAt(i);
							if (c == 'n') {
								break;
							}

							if (c != '?' && revealLimit >= curX) {
								AppMain.iconSprites.drawDigit(g, curX + 18 - count.length() * 7 + i * 7, drawY + 8, c - 48);
							}
						}

						curX += 18;
					} else if (first == 2) {
						code = fragment;
						int drawY = lineY + (lineHeight / 2 - 5);
						if (revealLimit >= curX) {
							AppMain.iconSprites.drawSmallNumber(g, curX, drawY, Integer.parseInt(code.substring(1)));
						}

						curX += 10;
					} else if (first != 4 && first != 16) {
						if (first == 24) {
							break;
						}

						if (clipMode == 0) {
							g.setClip(baseX, lineY, totalWidth, 128);
						}

						if (clipMode == 1) {
							g.setClip(baseX, lineY, revealLimit, lineHeight);
						}

						code = fragment;
						int drawY = lineY + (lineHeight / 2 - AppMain.fontHeight / 2);
						if (!noShadow) {
							g.setColor(0);
							g.drawString(code, curX + 1, drawY + 1, 20);
						}

						g.setColor(clr);
						g.drawString(code, curX, drawY, 20);
						curX += AppMain.font.stringWidth(code);
					} else {
						code = fragment;
						int drawY = lineY + (lineHeight / 2 + 12);
						int drawX = curX + 12;

						String num;
						if (first == 16) {
							num = code.substring(code.indexOf("\u0011") + 1);
						} else {
							num = code.substring(1);
						}

						int djIdx = code.indexOf(",");
						int id;
						int kind;

						if (djIdx != -1) {
							id = Integer.parseInt(num.substring(0, djIdx - 1));
							kind = Integer.parseInt(num.substring(djIdx));
							drawY -= 6;
							drawX -= 3;
						} else {
							id = Short.parseShort(num);
							kind = 0;
						}

						AppMain.drawPortrait(g, drawX, drawY + 5, id, kind, revealLimit >= curX);
						curX += 22;
					}
				}

				pos = ch + 1;
			}

			if (scroll) {
				if (this.blinkPhase < 6) {
					this.blinkPhase++;
				} else {
					if (this.scrollOffset > this.totalWidth - this.lineWidth) {
						this.scrollOffset -= 8;
					} else {
						if (this.blinkPhase < 12) {
							++this.blinkPhase;
						} else {
							this.blinkPhase = 0;
							this.scrollOffset = 0;
						}
					}
				}
			} else {
				this.scrollOffset = 0;
				this.blinkPhase = 0;
			}

			g.setClip(0, 0, AppMain.screenWidth, AppMain.screenHeight);
		} catch (Exception e) {
		}
	}

	static {
		MultiME.classLoaded("O0000OO");
		palette = new int[] { 16777215, 16719904, 16744448, 2817834, 13107200, 16765440, 16734927, 65535, 2817834, 16777215, 16710297, 0, 8421504 };
	}

	public static char activeTag;

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("O0000OO");
		palette = new int[] { 16777215, 16719904, 16744448, 2817834, 13107200, 16765440, 16734927, 65535, 2817834, 16777215, 16710297, 0, 8421504 };
	}

	public static void staticSuperCleaningRoutine() {
		activeTag = '\0';
		palette = null;
	}
}
