/*
 * Shows a slot-machine style roll of TextLine rows. paint draws a title frame and a three-row
 * window over items starting at scrollPos - 1, and also advances the roll, so the animation runs
 * at the paint rate. The roll moves one row per frame until it is six rows from the end, then each
 * further move waits one frame more than the last. When scrollPos reaches items.size() - 2 the
 * window shows the last three rows, a continue prompt and a button appear, and a key press or 100
 * idle frames removes the screen and sends "lucky over".
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** 翻牌界面 */
public final class ScrollScreen implements Screen {

    static {
        MultiME.classLoaded("he");
    }

    public Vector items = new Vector(); // 翻牌的每一行
    public int scrollPos; // 当前的第几行
    public int rowCount; // 每次翻动前需等待的帧数
    public int stepCounter; // 当前已等待的帧数
    public int idleTicks; // 翻完后经过的帧数
    public String backgroundName;
    public TextLine titleLine;
    public Button button;
    public short buttonKey;

    public ScrollScreen() {
        scrollPos = 1;
        rowCount = 1;
        stepCounter = idleTicks = 0;
        buttonKey = -1;
    }

    // 处理翻牌输入
    public int handleKey(int keyCode) {
        // Keys close the screen only after the roll has finished, and -1000 never closes it; paint
        // passes 100 to close after the idle timeout.
        if (scrollPos >= items.size() - 2 && keyCode != -1000) {
            Game2.screenManager.screens.removeElement(this);
            Game2.notifyEvent("lucky over");
        }
        return -1000;
    }

    // 翻牌界面的输入类型
    public int[] filterKeys(int[] keyCodes) {
        return null;
    }

    // 逻辑更新
    public byte update(Vector affectedScreens) {
        return 0;
    }

    // 界面绘制
    public void paint(Graphics g) {
        // Idle frames are counted only once the roll has stopped; after the screen is removed, the
        // rest of this call still draws.
        if (scrollPos >= items.size() - 2) { // 翻完了所有页面
            idleTicks++;
            if (idleTicks >= 100) {
                handleKey(100);
            }
        }

        if (backgroundName != null) {
            Game2.drawImage(g, backgroundName, 0, 0, Game2.screenWidth, Game2.screenHeight);
        }

        // The content fills a centred block 150 pixels tall: a 29-pixel title, a 100-pixel roll
        // frame holding three 30-pixel rows with the middle one highlighted at y + 60, and the
        // button area.
        int y = (Game2.screenHeight - 150) / 2;
        Game2.painter.drawFrame(g, 5, y, Game2.screenWidth - 10, 29); // 标题框绘制
        titleLine.maxWidth = Game2.screenWidth - 10;
        titleLine.draw(g, 0xFFFFFF, Game2.screenWidth / 2 - titleLine.width / 2, y + (29 - titleLine.height) / 2, true); // 文本绘制
        Game2.painter.drawFrame(g, 5, y + 30, Game2.screenWidth - 10, 100); // 翻牌区域框
        g.setColor(0xA98ECE); // 紫色, 中间高亮条
        g.fillRect(10, y + 60, Game2.screenWidth - 21, 30);
        for (int i = 0; i < 3; i++) { // 绘制翻过的牌
            // Reads items scrollPos - 1 to scrollPos + 1, so items must hold at least three rows.
            TextLine line = (TextLine) items.elementAt(scrollPos - 1 + i);
            line.draw(g, 0, Game2.screenWidth / 2 - line.width / 2, y + 30 + i * 30, false);
        }

        if (scrollPos < items.size() - 2) { // 若页面没有翻到最后, 则准备翻页
            // With 20 items scrollPos rises by one per frame to 14, then 14, 15, 16 and 17 stay
            // for 2, 3, 4 and 5 frames before it stops at 18.
            if (scrollPos < items.size() - 6) { // 准备在下一次逻辑更新中翻页
                scrollPos++;
                return;
            }
            if (stepCounter < rowCount) { // 延迟页面的翻页步数
                stepCounter++;
                return;
            }
            scrollPos++;
            rowCount++;
            stepCounter = 0;
            return;
        }

        Game2.painter.drawFrame(g, 5, y + 130, Game2.screenWidth - 10, Game2.lineHeight + 6); // 绘制按键的边框
        g.setColor(0x984835);
        g.fillRect(10, y + 133, Game2.screenWidth - 20, Game2.lineHeight); // 绘制按键的背景框
        g.setColor(0xFFFFFF);
        g.drawString("按5键继续", Game2.screenWidth / 2, y + 133, 0x11);
        // The button key comes from the config "button" entry; a missing value or -1 gives 13, and
        // a non-numeric value makes parseShort throw.
        if (Game2.config.getValue("button", stepCounter) == null) { // 读取按键编号
            buttonKey = 13;
        } else {
            buttonKey = Short.parseShort((String) Game2.config.getValue("button", stepCounter));
        }
        if (buttonKey == -1) {
            buttonKey = 13;
        }

        if (button == null) {
            // The button is created on the first finished frame and only drawn from the next frame
            // on.
            button = ButtonFactory.create(buttonKey);
        } else {
            button.paint(g, null, Game2.screenWidth - 33, y + 153, 0, Game2.frameCounter);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("he");
    }

    public static void staticSuperCleaningRoutine() {}
}
