/*
 * Runs the race screen, and startRace must run before paint. startRace sets up the map layers, the
 * renderers and the checkpoint overlay, starts a 30 ms timer and connects live GPS. paint draws
 * the map centred on viewPos, the player and ghost sprites, the scale and zoom bars, the running
 * HUD, any bubble and the open BackgroundTask screen. Keys move phase from ready (2) to running
 * (3), and startReplay finishes in phase 4 with a result or upload screen, while onEvent handles
 * connection and exit codes. viewPos, ghostPos, raceStarted and replayStarted are public statics,
 * so other classes read and set them.
 */
package unnamed;

import com.lanneria.realreplay.RealReplayMIDlet;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;

public final class RaceCanvas extends GameCanvas implements FormListener {

    /**
     * These are the loop indices in updateScale at which the distance grows by 2.5 instead of 2.
     * The loop has 15 rounds and never reaches 99, which keeps stepIdx inside the array.
     */
    private static final int[] DISTANCE_STEPS = {1, 5, 7, 11, 13, 99};

    private RealReplayMIDlet midlet;
    private LayerManager layers;
    private GameView primaryRenderer;
    private GameView secondaryRenderer;
    private CheckpointOverlay overlay;
    private Timer timer;
    /**
     * Text drawn under the right end of the scale bar, set by updateScale.
     */
    private String scaleLabel = "100m";
    /**
     * Zoom step from 1 to 10. Each step up doubles GpsPoint.gridSize and each step down halves it.
     */
    private int zoomLevel;
    /**
     * Speed in km/h, measured by the timer from the last four track points and shown in the HUD.
     */
    private int speedKmh = 0;
    /**
     * Screen drawn over the map. While it is set, it receives every key.
     */
    private BackgroundTask currentState = null;
    private boolean showDebug = false;
    /**
     * 1 means race mode is not set yet, 2 ready to start, 3 running and 4 finished. Confirm starts
     * a run only in phase 2.
     */
    private int phase;
    /**
     * 0 means reconnecting has given up, so confirm calls reconnect. 1 is normal. 2 holds while
     * reconnect attempts run, and keys treat it like 1.
     */
    private int mode;
    private InfoBubble dialog;

    /**
     * x of the scale bar's right end, 5 px past the bar's length because the bar starts at x = 5.
     * A value of 0 hides the bar.
     */
    private static int scaleBarWidth = 105;
    private int scaleBarY;
    private static Image compassImage = null;
    private static final int scaleBarTop;
    private static final int scaleBarHeight;
    private static final int scaleBarStep;
    public static boolean raceStarted;
    public static boolean replayStarted;
    /**
     * Ghost position in map pixels. paint draws the ghost at its offset from viewPos.
     */
    public static Stamp ghostPos; 
    /**
     * Map point shown at the screen centre, where the player sprite is drawn.
     */
    public static Stamp viewPos;
    public static long raceStartTime;
    /**
     * Split time shown in the HUD. Integer.MAX_VALUE means there is none to show.
     */
    public static int intermediateTime;

    static {
        try {
            compassImage = Image.createImage(UiResources.resourcePath("compass"));
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // The zoom bar starts 10 px below the compass and reaches bottomY. It is split into ten
        // steps, one per zoom level.
        scaleBarTop = UiResources.topBarHeight + 10 + compassImage.getHeight();
        scaleBarHeight = UiResources.bottomY - scaleBarTop;
        scaleBarStep = scaleBarHeight / 10;
    }

    public RaceCanvas(RealReplayMIDlet midlet) {
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public final void startRace() {
        resetState();

        if (Settings.playerTrack == null) {
            Settings.playerTrack = new Trail();
        }
        if (Settings.ghostTrack == null) {
            Settings.ghostTrack = new Trail();
        }
        // Only gameMode 1 uses an enemy track, a second GameView and, in demo mode, a
        // CheckpointLoader.
        if (Settings.enemyTrack == null && Settings.gameMode == 1) {
            Settings.enemyTrack = new Trail();
        }

        if (Settings.demoMode) {
            System.out.println("Running in demo mode");
            if (Settings.gameMode == 1) {
                System.out.println("Race");
                new CheckpointLoader();
            }
            if (Settings.connector == null) {
                // A demo connector is made only when none exists, so it is kept in Settings across
                // races.
                Settings.connector = new SensorConnector(this, new GpsReceiver());
            }
        }

        layers = new LayerManager();

        try {
            primaryRenderer = new GameView(this, layers, true);
            if (Settings.gameMode == 1) {
                secondaryRenderer = new GameView(this, layers, false);
            }
            overlay = new CheckpointOverlay(layers);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // Zoom starts at 8, which puts the marker two tenths of the way down the zoom bar.
        zoomLevel = 8;
        updateScaleBarY();
        updateScale();

        // gameMode 1 waits in phase 1 until setRaceMode(true) makes it ready. Other modes are
        // ready at once.
        if (Settings.gameMode == 1) {
            phase = 1;
        } else {
            phase = 2;
        }
        StatusBar.setTitle(Messages.get("GAME_TITLE"));
        timer = new Timer();
        // Runs every 30 ms after a 10 ms delay. Each tick repaints. While running with more than
        // three points, it also remeasures speed every 3 s and checks the speed adjustment every
        // 30 s.
        timer.schedule(new TimerTask() {
            private int speedInterval = 3000;
            private int adjustInterval = 30000;
            private long nextSpeedTime = System.currentTimeMillis() + speedInterval;
            private long nextAdjustTime = System.currentTimeMillis() + adjustInterval;

            public final void run() {
                repaint();
                if (phase == 3 && Settings.playerTrack.size() > 3) {
                    if (nextSpeedTime < System.currentTimeMillis()) {
                        Trail track = Settings.playerTrack;
                        int idx = track.size() - 1;
                        if (idx - 3 >= 0) {
                            GpsPoint last = track.get(idx);
                            GpsPoint prev = track.get(idx - 1);
                            GpsPoint prev2 = track.get(idx - 2);
                            GpsPoint prev3 = track.get(idx - 3);
                            // Adds three segments across the last four points and divides by the
                            // time from the first to the last. With distance in metres and times
                            // in milliseconds, dist / ms * 3600 is km/h, so 30 m over 3000 ms
                            // gives 36.
                            double dist = GpsPoint.distance(prev3, prev2) + GpsPoint.distance(prev2, prev) + GpsPoint.distance(prev, last);
                            double seconds = last.timeMillis - prev3.timeMillis;
                            // Equal timestamps would divide by zero, so speed reads 0.
                            if (seconds == 0.0) {
                                speedKmh = 0;
                            } else {
                                speedKmh = MathUtil.round(dist / seconds * 3600.0);
                            }
                        }
                        nextSpeedTime = System.currentTimeMillis() + speedInterval;
                    }
                    if (nextAdjustTime < System.currentTimeMillis()) {
                        // Only a gap above 20% of GpsPoint's speed changes it. At 20 km/h, a
                        // measured 25 differs by 5 > 4 and is applied, but a measured 23 is not.
                        // The renderers, the overlay and the scale bar are then refreshed.
                        if (Math.abs(GpsPoint.getSpeed() - speedKmh) > GpsPoint.getSpeed() * 0.2) {
                            GpsPoint.setSpeed(speedKmh);
                            primaryRenderer.activate();
                            if (Settings.gameMode == 1 && replayStarted) {
                                secondaryRenderer.activate();
                            }
                            overlay.reposition();
                            updateScale();
                        }
                        nextAdjustTime = System.currentTimeMillis() + adjustInterval;
                    }
                }
            }
        }, 10L, 30L);

        // Only live GPS connects here. In demo mode the connector is not connected. Either way
        // mode 1 lets confirm start the race.
        if (Settings.connector != null && !Settings.demoMode) {
            Settings.connector.owner = this;
            Settings.connector.connect();
        }
        // In mode 1 there is no reconnect prompt, so the soft keys follow phase.
        mode = 1;
        updateMenuCommands();
    }

    /**
     * Clears the static race state that other classes read, ahead of a new race. intermediateTime
     * goes back to "no split".
     */
    public static void resetState() {
        viewPos = new Stamp(0, 0, 0L);
        ghostPos = new Stamp(0, 0, 0L);
        raceStartTime = 0L;
        raceStarted = false;
        replayStarted = false;
        intermediateTime = Integer.MAX_VALUE;
        GameView.busy = false;
        AthleteSprite.finished = false;
        Settings.origin = new GpsPoint(0.0F, 0.0F, 0L);
    }

    /**
     * Picks the first distance in the series 10, 25, 50, 100, 200, 500, 1000, 2500 and so on up to
     * 500000 m whose bar width fits. The width, distance * gridSize / speedMps px, must lie
     * between a quarter and all of the room left of the compass. With 190 px of room (47 px
     * minimum) and 0.5 px per m, 100 m gives 50 px and is picked, so the bar ends at x = 55.
     */
    private void updateScale() {
        int availableWidth = UiResources.screenWidth - 20 - compassImage.getWidth();
        int minPixels = availableWidth / 4;
        int bestDistance = 0;
        double bestWidth = 0.0;
        int multiplier = 5;
        int stepIdx = 0;

        for (int i = 0; i < 15; i++) {
            if (i == DISTANCE_STEPS[stepIdx]) {
                stepIdx++;
                multiplier = (int) (multiplier * 2.5f);
            } else {
                multiplier *= 2;
            }
            int distance = multiplier;
            double width = distance * (GpsPoint.gridSize / GpsPoint.speedMps);
            if (width >= minPixels && width <= availableWidth) {
                bestDistance = distance;
                bestWidth = width;
                break;
            }
        }

        if (bestDistance > 0 && bestWidth > 0.0) {
            scaleBarWidth = (int) bestWidth + 5;
            scaleLabel = new StringBuffer().append(Integer.toString(bestDistance)).append("m").toString();
        } else {
            // When no distance fits, the bar and its label are hidden.
            scaleBarWidth = 0;
        }
    }

    private void updateScaleBarY() {
        // The marker rises as zoom grows. With a 200 px bar, zoom 8 puts it at scaleBarTop + 200 *
        // 2 / 10 + 1 = top + 41, and zoom 10 at top + 1. Multiplying before dividing keeps the
        // fraction from being lost early.
        scaleBarY = scaleBarTop + scaleBarHeight * (10 - zoomLevel) / 10 + 1;
    }

    /**
     * Code 1 leaves the screen with code 1, and 2 quits the midlet. 3 ends the run, and 4 opens an
     * SmsScreen for the given text. 5 shows a retry bubble with the retry count out of 5 and sets
     * mode 2. 6 clears the bubble and returns to mode 1. 7 shows a final bubble and sets mode 0.
     */
    public final void onEvent(int eventType, Object data) {
        switch (eventType) {
            case 1:
                exitWithCode(1);
                break;
            case 2:
                onConfirm();
                // The screen closes first, then the timer and live GPS stop, and only then does
                // the midlet quit.
                stopTimerAndSync();
                midlet.quit();
                break;
            case 3:
                startReplay();
                break;
            case 4:
                onConfirm();
                currentState = new SmsScreen(this, (String) data);
                currentState.onStart();
                repaint();
                break;
            case 5:
                dialog = new InfoBubble(Messages.get("E_LOSTCON"),
                        new StringBuffer().append(Messages.get("E_RECON")).append(" (").append(Settings.connector.connection.retries).append("/").append(5).append(")").toString(),
                        UiResources.iconW);
                dialog.offsetY(UiResources.lowerY);
                mode = 2;
                updateMenuCommands();
                break;
            case 6:
                dialog = null;
                mode = 1;
                updateMenuCommands();
                break;
            case 7:
                dialog = new InfoBubble(Messages.get("E_LOSTCON"), Messages.get("E_RECON2"), UiResources.iconX);
                dialog.offsetY(UiResources.lowerY);
                mode = 0;
                updateMenuCommands();
                break;
            case 8:
                dialog = new InfoBubble(Messages.get("E_JSR_TU"), Messages.get("E_JSR_TU_T2"), UiResources.iconW);
                dialog.offsetY(UiResources.lowerY);
                // Unlike codes 5 and 7, this leaves mode and the soft keys as they are.
                return;
        }
    }

    /**
     * Ends the run. Phase 4 stops paint from calling this again, and the timer and live GPS stop.
     * gameMode 1 shows results. Other modes add a last checkpoint at the final track point and
     * show the upload screen, so that branch needs a non-empty track.
     */
    private void startReplay() {
        phase = 4;
        onConfirm();
        stopTimerAndSync();
        if (Settings.gameMode == 1) {
            prepareDemoLayers();
            currentState = new ResultScreen(this);
        } else {
            int lastIndex = Settings.playerTrack.size() - 1;
            GpsPoint endPoint = Settings.playerTrack.get(lastIndex);
            overlay.addCheckpoint(endPoint);
            currentState = new RaceUploadScreen(this);
        }
        currentState.onStart();
        UiResources.vibrate(1000);
        Settings.musicPlayer.play(0);
        repaint();
    }

    /**
     * While a screen is open it gets every key. Otherwise -102 opens the main menu and -101 and
     * -100 both confirm. UP, DOWN and KEY_NUM1 drive zoom in, zoom out and the debug overlay.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        int mappedKey = UiResources.mapKey(keyCode, gameAction);

        if (currentState != null) {
            switch (mappedKey) {
                case -102:
                    currentState.onUpdate();
                    break;
                case -101:
                case -100:
                    currentState.onBack();
                    break;
                default:
                    currentState.onKey(keyCode, gameAction);
            }
        } else {
            switch (mappedKey) {
                case -102:
                    currentState = new MainMenu(this);
                    // Item 101 is enabled only during a gameMode 2 run, in phase 3.
                    if (Settings.gameMode == 2 && phase == 3) {
                        ((MainMenu) currentState).setItemEnabled(101, true);
                    }
                    currentState.onStart();
                    break;
                case -101:
                case -100:
                    if (mode == 0) {
                        // In mode 0, confirm retries the connection instead of driving the race.
                        Settings.connector.reconnect();
                    } else {
                        // The first confirm starts the race (phase 2 to 3). In gameMode 2 each
                        // later confirm drops a checkpoint at the newest track point, once the
                        // track has one.
                        if (phase == 2) {
                            phase = 3;
                            updateMenuCommands();
                            if (Settings.gameMode == 2) {
                                startRealtimeReplay();
                            } else {
                                startPausedReplay();
                            }
                        } else if (phase == 3 && Settings.gameMode == 2 && Settings.playerTrack.size() > 0) {
                            int lastIndex = Settings.playerTrack.size() - 1;
                            GpsPoint endPoint = Settings.playerTrack.get(lastIndex);
                            overlay.addCheckpoint(endPoint);
                            UiResources.vibrate(300);
                            Settings.musicPlayer.play(0);
                        }
                    }
                    break;
                case UP:
                    // Past 10 the level is clamped and nothing else changes. Otherwise gridSize
                    // doubles, the scale and marker are recomputed, and the renderers and overlay
                    // are refreshed. The second renderer is refreshed only once a gameMode 1
                    // replay has started.
                    zoomLevel++;
                    if (zoomLevel > 10) {
                        zoomLevel = 10;
                    } else {
                        GpsPoint.gridSize *= 2.0;
                        updateScale();
                        updateScaleBarY();
                        primaryRenderer.activate();
                        if (Settings.gameMode == 1 && replayStarted) {
                            secondaryRenderer.activate();
                        }
                        overlay.reposition();
                    }
                    break;
                case DOWN:
                    // Mirrors UP: the level floors at 1 and gridSize halves, so across levels 1 to
                    // 10 gridSize spans a factor of 512.
                    zoomLevel--;
                    if (zoomLevel < 1) {
                        zoomLevel = 1;
                    } else {
                        GpsPoint.gridSize /= 2.0;
                        updateScale();
                        updateScaleBarY();
                        primaryRenderer.activate();
                        if (Settings.gameMode == 1 && replayStarted) {
                            secondaryRenderer.activate();
                        }
                        overlay.reposition();
                    }
                    break;
                case KEY_NUM1:
                    showDebug = !showDebug;
            }
        }
    }

    /**
     * Closes the open screen, if there is one, and restores the title and soft keys.
     * BackgroundTask.returnToParent reaches this through the owner.
     */
    public final void onConfirm() {
        if (currentState != null) {
            currentState.onStop();
            currentState = null;
            StatusBar.setTitle(Messages.get("GAME_TITLE"));
            updateMenuCommands();
            repaint();
        }
    }

    /**
     * Paints from back to front: background, map layers, sprites, scale and zoom bars, HUD, title
     * bar, bubble, open screen, soft keys and the debug bubble. Later items cover earlier ones.
     */
    public final void paint(Graphics g) {
        g.setColor(0x7aa5e3);
        g.fillRect(0, UiResources.topBarHeight, UiResources.screenWidth, UiResources.bottomY);

        // When raceStarted is true and the run is not yet finished, this frame ends the run. Phase
        // 4 stops a second call.
        if (raceStarted && phase != 4) {
            startReplay();
        }

        primaryRenderer.paint(g);
        // Only gameMode 1 updates and draws the overlay and the second renderer here.
        if (Settings.gameMode == 1) {
            overlay.updateFrames();
            overlay.paint(g);
            secondaryRenderer.paint(g);
        }
        // Both branches put viewPos at the screen centre. One moves the LayerManager view window,
        // and the other shifts the paint origin.
        if (!UiResources.paintLayersAtOffset) {
            layers.setViewWindow(viewPos.x - UiResources.centerX, viewPos.y - UiResources.centerY + UiResources.topBarHeight, UiResources.screenWidth, UiResources.contentHeight);
            layers.paint(g, 0, UiResources.topBarHeight);
        } else {
            layers.paint(g, -viewPos.x + UiResources.centerX, -viewPos.y + UiResources.centerY);
        }
        g.setColor(0xff00);
        primaryRenderer.paintSprite(g, UiResources.centerX, UiResources.centerY);
        if (secondaryRenderer != null) {
            g.setColor(0xff0000);
            // The ghost is drawn at its map offset from viewPos, measured from the centre.
            secondaryRenderer.paintSprite(g, ghostPos.x - viewPos.x + UiResources.centerX, ghostPos.y - viewPos.y + UiResources.centerY);
        }

        g.setColor(0);
        int textY = UiResources.topBarHeight + 5;
        if (scaleBarWidth > 0) {
            g.drawLine(5, textY, scaleBarWidth, textY);
            g.drawLine(5, textY, 5, textY + 3);
            g.drawLine(scaleBarWidth, textY, scaleBarWidth, textY + 3);
            g.setFont(UiResources.font);
            // Each label is centred under its tick. The compass sits 5 px from the right edge.
            g.drawChar('0', 5, textY + 5, Graphics.TOP | Graphics.HCENTER);
            g.drawString(scaleLabel, scaleBarWidth, textY + 5, Graphics.TOP | Graphics.HCENTER);
        }
        if (compassImage != null) {
            g.drawImage(compassImage, UiResources.screenWidth - 5, textY, Graphics.TOP | Graphics.RIGHT);
        }
        g.setFont(UiResources.font);
        // Draws the zoom bar outline at the right edge and a filled marker one step tall at
        // scaleBarY.
        g.drawRect(UiResources.screenWidth - 5 - 5, scaleBarTop, 5, scaleBarHeight);
        g.fillRect(UiResources.screenWidth - 5 - 4, scaleBarY, 4, scaleBarStep);
        // The HUD shows only while running with no bubble up. Lines are drawn bottom-up, each a
        // lineHeight above the last.
        if (phase == 3 && dialog == null) {
            int infoY = UiResources.bottomY;
            if (Settings.gameMode == 1) {
                String timeStr = null;
                if (intermediateTime != Integer.MAX_VALUE) {
                    timeStr = StringUtil.formatTime(intermediateTime, true);
                }
                if (timeStr != null) {
                    g.drawString(new StringBuffer().append(Messages.get("INTERMEDIATE")).append(timeStr).toString(), 5, infoY, Graphics.BOTTOM | Graphics.LEFT);
                    infoY -= UiResources.lineHeight;
                }
            }
            g.drawString(new StringBuffer().append(Messages.get("SPEED")).append(speedKmh).append(" km/h").toString(), 5, infoY, Graphics.BOTTOM | Graphics.LEFT);
            infoY -= UiResources.lineHeight;
            // The distance line sits one lineHeight above speed, and speed sits above the split
            // time when there is one.
            g.drawString(new StringBuffer().append(Messages.get("DISTANCE")).append(StringUtil.formatDistance((int) Settings.playerTrack.length)).toString(), 5, infoY, Graphics.BOTTOM | Graphics.LEFT);
            String timeStr;
            // raceStartTime stays 0 until beginRace, so the title shows waiting. After that it
            // shows whole seconds since the start.
            if (raceStartTime == 0L) {
                timeStr = ".. waiting";
            } else {
                timeStr = StringUtil.formatTime((int) (System.currentTimeMillis() - raceStartTime) / 1000, false);
            }
            StatusBar.setTitles(Messages.get("GAME_TITLE"), timeStr);
        } else {
            StatusBar.setTitle(Messages.get("GAME_TITLE"));
        }

        StatusBar.drawTitleBar(g);
        if (dialog != null) {
            dialog.paint(g);
        }
        if (currentState != null) {
            currentState.onPaint(g);
        }
        SoftKeys.draw(g);

        if (showDebug) {
            // While running, debug shows the newest track point. Otherwise it shows the
            // connector's last point.
            GpsPoint point = (phase == 3) ? Settings.playerTrack.getLast() : Settings.connector.getLastPoint();
            String text = point != null ? point.toString() : "No Data.";
            InfoBubble info = new InfoBubble("GPS: " + Settings.playerTrack.size(), text, null);
            info.offsetY(40);
            info.paint(g);
        }
    }

    public final void saveSettings() {
        midlet.saveSettings();
    }

    /**
     * Soft keys are OK/CANCEL in mode 0, START before a run and CHECKPOINT during a gameMode 2
     * run. Otherwise only OPTIONS is shown.
     */
    private void updateMenuCommands() {
        if (mode == 0) {
            SoftKeys.setKeys(SoftKeys.OK, SoftKeys.CANCEL);
        } else if (phase == 2) {
            SoftKeys.setKeys(SoftKeys.START, SoftKeys.OPTIONS);
        } else if (Settings.gameMode == 2 && phase == 3) {
            SoftKeys.setKeys(SoftKeys.CHECKPOINT, SoftKeys.OPTIONS);
        } else {
            SoftKeys.setKeys(SoftKeys.NONE, SoftKeys.OPTIONS);
        }
    }

    /**
     * Replaces any open screen with an InfoScreen. BackgroundTask.showDialog reaches this through
     * the owner.
     */
    public final void showInfo(String title, String content) {
        if (currentState != null) {
            currentState.onStop();
            currentState = null;
        }
        currentState = new InfoScreen(this, title, content);
        currentState.onStart();
    }

    /**
     * Clears the track before tracking starts. Live GPS tracks through the connector, and demo mode
     * through a RaceReplay built here.
     */
    private void beginVisualization() {
        // This bubble stays up until beginRace clears it.
        dialog = new InfoBubble(Messages.get("VISU"), null, null);
        dialog.offsetY(UiResources.centerY / 2 + UiResources.centerY);
        Settings.playerTrack.clear();
        if (Settings.connector != null && !Settings.demoMode) {
            Settings.connector.startTracking(this);
        } else if (Settings.demoMode) {
            new RaceReplay(this);
        }
    }

    /**
     * Called on the first confirm in gameMode 2.
     */
    private void startRealtimeReplay() {
        beginVisualization();
        primaryRenderer.pause();
    }

    /**
     * Called on the first confirm in other modes, which also start the checkpoint overlay.
     */
    private void startPausedReplay() {
        beginVisualization();
        primaryRenderer.resume();
        overlay.start();
    }

    /**
     * Marks the race start: the clock starts and the first track point becomes the origin, so the
     * track needs at least one point. GameView.busy stays set until the caller clears it.
     */
    private void beginRace() {
        dialog = null;
        raceStartTime = System.currentTimeMillis();
        GpsPoint startPoint = Settings.playerTrack.get(0);
        Settings.origin = startPoint.copy();
        GameView.busy = true;
    }

    /**
     * replayStarted makes this act once per race. This variant hides the primary renderer and
     * refreshes the checkpoint.
     */
    public final void beginReplay() {
        if (!replayStarted) {
            beginRace();
            primaryRenderer.hide();
            overlay.refreshCheckpoint();
            replayStarted = true;
            GameView.busy = false;
        }
    }

    /**
     * Uses the same guard, but shows both renderers and resets the overlay. It needs
     * secondaryRenderer, which startRace makes only in gameMode 1.
     */
    public final void beginReplayWithGhost() {
        if (!replayStarted) {
            beginRace();
            primaryRenderer.show();
            secondaryRenderer.show();
            overlay.reset();
            replayStarted = true;
            GameView.busy = false;
        }
    }

    /**
     * A second call finds timer null and skips it. Live GPS is stopped and then closed, while a
     * demo connector is left alone.
     */
    private void stopTimerAndSync() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (Settings.connector != null && !Settings.demoMode) {
            Settings.connector.stop();
            Settings.connector.close();
        }
    }

    private void exitWithCode(final int code) {
        stopTimerAndSync();
        onConfirm();
        // switchScreen drops the tracks that this canvas paints, so it runs only after the
        // repaints asked for so far are done.
        UiResources.display.callSerially(new Runnable() {
            public void run() {
                midlet.switchScreen(code);
            }
        });
    }

    /**
     * Takes both renderers and the overlay's sprites off the layers before results. It needs the
     * second renderer that only gameMode 1 creates.
     */
    private void prepareDemoLayers() {
        primaryRenderer.detach();
        secondaryRenderer.detach();
        overlay.removeSprites();
    }

    /**
     * true makes a gameMode 1 race ready (phase 2). false sends it back to phase 1, where confirm
     * does nothing.
     */
    public final void setRaceMode(boolean isRace) {
        if (isRace) {
            phase = 2;
        } else {
            phase = 1;
        }
        CheckpointOverlay.setDone(0, isRace);
        updateMenuCommands();
    }

    /**
     * Reads the canvas size itself rather than using the arguments.
     */
    public final void sizeChanged(int w, int h) {
        UiResources.setScreenSize(getWidth(), getHeight());
    }
}
