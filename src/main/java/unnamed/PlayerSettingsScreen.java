package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * BackgroundTask for editing the player name in settings.
 */
public final class PlayerSettingsScreen extends BackgroundTask {

    /** Form for name entry. */
    private FieldForm panel;

    /**
     * Create the player settings screen.
     *
     * @param host Parent host
     */
    public PlayerSettingsScreen(final FormListener host) {
        // A single field, up to 15 characters, prefilled with the current name.
        super(host);
        panel = new FieldForm(1, Messages.get("PLAYER_SETTINGS"),
            Messages.get("PLAYER_TEXT"), host);
        panel.addField(Messages.get("PLAYER_NAME"), Settings.playerName, 15, (byte) 7);
    }

    /**
     * Called when this screen is shown.
     */
    public final void onStart() {
        StatusBar.setTitle(Messages.get("PLAYER_SETTINGS"));
        status = 1;
    }

    /**
     * Paint the player name form.
     *
     * @param g Graphics object
     */
    public final void onPaint(final Graphics g) {
        panel.paint(g);
    }

    /**
     * Handle user confirmation — save the player name.
     */
    public final void onBack() {
        // The form has one field, so index 0 is the name; it is saved before returning.
        final String[] vals = panel.getValues();
        Settings.playerName = vals[0];
        owner.saveSettings();
        returnToParent();
    }

    /**
     * Clear the current field.
     */
    public final void onUpdate() {
        // The second soft action clears the field instead of leaving the screen.
        panel.clearCurrent();
    }

    /**
     * Handle keypress events.
     *
     * @param keyCode Key code
     * @param action Game action
     */
    public final void onKey(final int keyCode, final int action) {
        panel.handleKey(keyCode, action);
    }

    /**
     * Called when this screen is hidden.
     */
    public final void onStop() {
        // Stops the form's fields whenever the screen is hidden.
        panel.stopFields();
    }
}
