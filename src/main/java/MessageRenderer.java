public class MessageRenderer {
    private static short count;
    private static char[] buffer;
    protected static String title = null;
    public static boolean hasPending;
    private static int charHeight;
    private static int offsetX;
    private static int baseX;
    private static int remaining = 0;
    private static StringBuffer[] lines;
    private static short maxLines = 10;

    public MessageRenderer() {
        buffer = new char[200];
        charHeight = Painter.font.getHeight();
        hasPending = false;
        lines = new StringBuffer[maxLines];
        short i = 0;
        while (i < maxLines) {
            lines[i] = new StringBuffer(30);
            i++;
        }
        count = 0;
    }

    public void setOffset(char y) {
        offsetX = (char) (y - charHeight);
    }

    public void addText(char[] chars, short count, char color) {
        addTextAtFlagged(chars, (short) 0, count, color, true);
    }

    public void addTextFlagged(char[] chars, short count, char color, boolean flag) {
        addTextAtFlagged(chars, (short) 0, count, color, flag);
    }

    public void addTextAt(char[] chars, short offset, short count, char color) {
        addTextAtFlagged(chars, offset, count, color, true);
    }

    public void addTextAtFlagged(char[] chars, short offset, short count, char color, boolean flag) {
        try {
            if (count <= 0) {
                return;
            }
            boolean found = false;
            search: for (short i = 0; i < MessageRenderer.count; i++) {
                if (lines[i].length() - 2 == count) {
                    short j = 0;
                    while (true) {
                        if (j >= count) {
                            found = true;
                            if (flag) {
                                lines[i].setCharAt(0, '\u0000');
                            }
                            // a repeated line moves to the end instead of being added again
                            synchronized (this) {
                                StringBuffer sb = lines[i];
                                for (short j2 = i; j2 < MessageRenderer.count - 1; j2++) {
                                    lines[j2] = lines[j2 + 1];
                                }
                                lines[MessageRenderer.count - 1] = sb;
                                break search;
                            }
                        }
                        if (lines[i].charAt(j + 2) != chars[offset + j]) {
                            break;
                        }
                        j++;
                    }
                }
            }
            if (false == found) {
                short i;
                if (MessageRenderer.count < maxLines) {
                    i = MessageRenderer.count++;
                } else {
                    synchronized (this) {
                        StringBuffer sb = lines[0];
                        for (short j = 0; j < maxLines - 1; j++) {
                            lines[j] = lines[j + 1];
                        }
                        lines[maxLines - 1] = sb;
                        i = (short) (maxLines - 1);
                    }
                }
                lines[i].delete(0, lines[i].length());
                if (flag) {
                    lines[i].append('\u0000');
                } else {
                    lines[i].append('\u0001');
                }
                lines[i].append(color);
                lines[i].append(chars, offset, count);
            }
        } catch (Exception e) {
        }
    }

    public void drawPending() {
        boolean found = false;
        try {
            char index;
            if (null != title) {
                Painter.setColor((short) 255, (short) 0, (short) 0);
                Painter.drawText(title, (short) 0, (short) 30);
            }
            if (!hasPending) {
                for (index = 0; index < MessageRenderer.count; index++) {
                    if (lines[index].charAt(0) == '\u0000') {
                        lines[index].setCharAt(0, '\u0001');
                        found = true;
                        break;
                    }
                }
                if (found) {
                    synchronized (this) {
                        char count = (char) (lines[index].length() - 2);
                        if (count >= '\u00c7') {
                            count = '\u00c7';
                        }
                        if (lines[index].charAt(2) == Constants.TEXT_PREFIX_FIRST || lines[index].charAt(2) == Constants.TEXT_PREFIX_SECOND || lines[index].charAt(2) == Constants.TEXT_PREFIX_THIRD || lines[index].charAt(2) == Constants.TEXT_PREFIX_FOURTH || lines[index].charAt(2) == Constants.TEXT_PREFIX_FIFTH) {
                            lines[index].getChars(3, count + 2, buffer, 1);
                            buffer[0] = (char) (count - 1);
                        } else {
                            lines[index].getChars(2, count + 2, buffer, 1);
                            buffer[0] = count;
                        }
                        blankMarker(buffer);
                        baseX = GameConfig.screenWidth;
                        remaining = (char) (baseX + Painter.font.charsWidth(buffer, 1, buffer[0]));
                        hasPending = true;
                    }
                }
            }
            if (hasPending) {
                Painter.setColor((short) 255, (short) 255, (short) 255);
                Painter.fillRect((short) 0, (short) (offsetX - 2), Hud.viewWidth, (short) (charHeight + 4));
                Painter.setColor((short) 0, (short) 0, (short) 0);
                Painter.drawChars(buffer, (short) 1, (short) buffer[0], baseX, offsetX);
                baseX -= GameConfig.scrollStep;
                remaining -= GameConfig.scrollStep;
                if (remaining < 0) {
                    hasPending = false;
                }
            }
        } catch (Exception e) {
        }
    }

    public static void flushAll() {
        hasPending = false;
        Wonder.progressView.showMenu(Constants.MENU_MESSAGE_LOG);
        for (int k = count - 1; k >= 0; k--) {
            char count = (char) (lines[k].length() - 2);
            if (count >= '\u00c7') {
                count = '\u00c7';
            }
            lines[k].getChars(2, count + 2, buffer, 1);
            Wonder.progressView.appendItem(new String(buffer, 1, count), lines[k].charAt(1));
        }
        Wonder.showScreen(Wonder.progressView);
    }

    private static void blankMarker(char[] buf) {
        int count = buf[0];
        boolean found = false;
        try {
            char i = 0;
            while (i < count) {
                if (buf[i] == '@') {
                    if (buf[i + 1] == '&' && buf[i + 2] == '@') {
                        found = true;
                        break;
                    }
                }
                i++;
            }
            if (found) {
                buf[i] = ' ';
                buf[i + 1] = ' ';
                buf[i + 2] = ' ';
            }
        } catch (Exception e) {
        }
    }
}
