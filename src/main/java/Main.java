/*
 * Runs the application: startApp starts one background thread, and its run method performs the
 * whole flow of loading, splash, language choice, title and a menu/game loop, closing the
 * application when it returns or fails. Each stage is framed by a prepareWipe and startWipe pair
 * on GameScreen. Loading time is split into shares of the value from startProgress, with each
 * share passed to a loader.
 */
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {
    private Thread thread = null;

    /**
     * Stops any playing sound before reporting destruction.
     */
    public final void destroyApp(boolean unconditional) {
        SoundPlayer.stopCurrent();
        notifyDestroyed();
    }

    public final void pauseApp() {
        GameScreen.pauseGame();
        notifyPaused();
    }

    /**
     * startApp can run again after a pause, so the thread is created only on the first call. If it
     * cannot start, the error is shown and the application ends.
     */
    public final void startApp() {
        GameScreen.start(this);
        if (this.thread == null) {
            try {
                this.thread = new Thread(this);
                this.thread.start();
            } catch (Exception e) {
                e.printStackTrace();
                GameScreen.showError(e.toString());
                notifyDestroyed();
            }
        }
    }

    public final void run() {
        try {
            GameScreen2.tileSheet = SpriteSheet.load("/bricks.s2", null, 0);
            // A third of the loading bar goes to sprites, a third to settings, and the rest to the
            // splash stage.
            int unit = GameScreen.startProgress() / 3;

            GameScreen.loadSprites(unit);
            Resources.loadSettings(unit);
            GameScreen2.loadProgress();
            GameScreen2.loadState();
            Resources.flags[0] = 1;
            GameScreen.prepareWipe(0, 16777215);
            Stage splash = new Stage();
            splash.init();
            splash.addProgress(unit);
            GameScreen.stopProgress(true);
            GameScreen.runScene(splash, 45, 1, 0);
            System.gc();
            GameScreen.startWipe(false, 16777215, 0);
            int total = GameScreen.startProgress();
            // With a total of 300: languages get 100, texts get 100 if a slot is already known,
            // and the menu gets the remaining 100 (or 200 when texts wait for the player's
            // choice).
            int unit3 = total / 3;
            IconSet.loadLanguages(unit3);
            int remain = total - unit3;
            int slot;
            // Option 3 holds the stored text slot. With only one slot there is nothing to choose,
            // so it loads at once even when no slot is stored.
            if ((slot = Resources.getOption(3)) >= 0 || IconSet.slotCount == 1) {
                IconSet.loadTexts(slot, unit3);
                remain -= unit3;
            }
            MenuScreen.loadMenu(remain);
            GameScreen.stopProgress(true);
            // no stored slot yet: let the player pick one
            if (slot < 0 && IconSet.slotCount > 1) {
                GameScreen.prepareWipe(0, MenuScreen.panelColors[GameScreen2.worldIndex]);
                int slotId = MenuScreen.selectSlotMenu(null, 0);
                GameScreen.startWipe(false, MenuScreen.panelColors[GameScreen2.worldIndex], 0);
                // The choice is stored so later starts skip this menu.
                Resources.store(3, slotId, 0, true, true);
                IconSet.loadTexts(slotId, GameScreen.startProgress());
                GameScreen.stopProgress(true);
            }

            GameScreen.pauseEnabled = true;
            GameScreen.prepareWipe(0, MenuScreen.panelColors[GameScreen2.worldIndex]);
            // Answer 18 to question 17 clears flags[0], which was set to 1 before the splash.
            if (MenuScreen.runChoice(17, MenuScreen.yesNoKeys, null, 0) == 18) {
                Resources.flags[0] = 0;
            }
            GameScreen.startWipe(false, MenuScreen.panelColors[GameScreen2.worldIndex], 0);

            SpriteSheet titleSheet = SpriteSheet.load("/title.s2", null, remain);
            MenuItem titleMenu;
            (titleMenu = new MenuItem()).init(0, titleSheet, 1, 0);
            titleMenu.setWidth(GameScreen.viewW);
            GameScreen.stopProgress(true);

            MenuScreen.playMenuMusic();
            titleMenu.setFlag(48, true);
            GameScreen.setSlot(0, -24);
            // Layout 3 is used when the title image is shorter than the screen, otherwise 1.
            GameScreen.attachScene(titleMenu, titleSheet.frameBox[3] < GameScreen.viewH ? 3 : 1);
            GameScreen.prepareWipe(0, 255);
            GameScreen.runScene(titleMenu, 45, 1, 5000);
            GameScreen.startWipe(false, 255, 0);
            System.gc();
            GameScreen.prepareWipe(0, MenuScreen.panelColors[GameScreen2.worldIndex]);
            boolean replay = false;
            // 29 starts a game; a replay skips the main menu
            while ((replay ? 29 : MenuScreen.runMainMenu()) == 29) {
                GameScreen.startWipe(true, MenuScreen.panelColors[GameScreen2.worldIndex], 0);
                GameScreen2.loadLevel(GameScreen.startProgress());
                GameScreen.stopProgress(true);
                GameScreen.prepareWipe(0, GameScreen2.backgroundColors[GameScreen2.worldIndex]);
                GameScreen.runScene(Animator.current, 45, 1, 0);
                GameScreen.setSlot(0, -1);
                GameScreen.setSlot(1, -1);
                GameScreen.startWipe(true, GameScreen2.backgroundColors[GameScreen2.worldIndex], 0);
                boolean end;
                // Results other than level complete or game over return to the main menu without
                // the play-again question.
                if (!(end = GameScreen2.gameState == GameScreen2.GAME_WELLDONE) && GameScreen2.gameState != GameScreen2.GAME_GAMEOVER) {
                    GameScreen.prepareWipe(0, MenuScreen.panelColors[GameScreen2.worldIndex]);
                    replay = false;
                    continue;
                }
                GameScreen.prepareWipe(0, GameScreen2.backgroundColors[GameScreen2.worldIndex]);
                // Declining a replay leads to the high-score entry, and scores are saved only when
                // one was added.
                if (!(replay = MenuScreen.askPlayAgain(end))) {
                    GameScreen.startWipe(false, GameScreen2.backgroundColors[GameScreen2.worldIndex], 0);
                    MenuScreen.initTiles();
                    GameScreen.prepareWipe(0, MenuScreen.panelColors[GameScreen2.worldIndex]);
                    if (GameScreen2.addHighScore()) {
                        GameScreen.startWipe(false, GameScreen2.backgroundColors[GameScreen2.worldIndex], 0);
                        GameScreen2.saveScores(0);
                        GameScreen.prepareWipe(0, MenuScreen.panelColors[GameScreen2.worldIndex]);
                    }
                }
                System.gc();
                // State is reloaded after every round, so each game starts from stored state.
                GameScreen2.loadState();
            }

            GameScreen.startWipe(false, GameScreen2.backgroundColors[GameScreen2.worldIndex], 0);
            // Leaving the menu loop flushes resources before shutdown.
            Resources.flush();
        } catch (Exception e) {
            e.printStackTrace();
            GameScreen.showError(e.toString());
        }
        // Reached after normal exit and after an error alike, so the application always closes
        // when run ends.
        notifyDestroyed();
    }
}
