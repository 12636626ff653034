package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * BackgroundTask for sending an SMS.
 * Collects a name and a phone number and sends the message via the Wireless Messaging API.
 */
public final class SmsScreen extends BackgroundTask {

    /** Formatted SMS text to send. */
    private String strText;
    /** Text given to this screen and inserted into the message body. */
    private String strPlayerName;
    /** Phone number for the SMS recipient. */
    private String strAddress;
    /**
     * Status values: 1 intro, 2 number form, 3 invalid number, 4 sending, 5 error, 6 success.
     * panel is used in every status except 2.
     */
    private InfoBubble panel;
    /**
     * Used only in status 2, and kept while status 3 shows the error.
     */
    private FieldForm form;
    /** True while the cancel confirmation is shown. */
    private boolean cancelling = false;
    /**
     * Painted over the current view only while cancelling is true.
     */
    private InfoBubble overlayPanel;

    /**
     * Create the SMS screen.
     *
     * @param h Parent host
     * @param contact Text inserted into the message body
     */
    public SmsScreen(final FormListener h, final String contact) {
        super(h);
        strPlayerName = contact;
    }

    /**
     * Called when this screen is shown.
     */
    public final void onStart() {
        // Showing the screen always restarts at the intro panel.
        status = 1;
        panel = new InfoBubble(Messages.get("SMS"), Messages.get("SMS_T"), UiResources.iconQ);
        updateStatus();
    }

    /**
     * Draw the current view (form or result panel).
     *
     * @param g Graphics object
     */
    public final void onPaint(final Graphics g) {
        switch (status) {
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
            panel.paint(g);
            break;
        case 2:
            form.paint(g);
            break;
        }
        if (cancelling) overlayPanel.paint(g);
    }

    /**
     * Advance through the SMS steps: intro -> number entry -> sending.
     */
    public final void onBack() {
        // While the cancel confirmation is up, confirming abandons the SMS and leaves to screen 1.
        if (cancelling) {
            owner.onEvent(1, null);
            return;
        }
        switch (status) {
        case 1:
            status = 2;
            panel = null;
            form = new FieldForm(2, Messages.get("SMS"), Messages.get("SMS_NUMBER"), owner);
            // Name up to 10 characters and phone up to 15; the phone field takes the '+'
            // separator.
            form.addField(Messages.get("PLAYER_NAME"), "", 10, (byte) 7);
            form.addField(Messages.get("TELEPHONE"), "", 15, (byte) 8);
            form.getField(1).setSeparator('+', 1);
            break;
        case 2:
            prepareSend();
            break;
        // Goes back to the same form with its values kept, since status 3 does not discard it.
        case 3:
            status = 2;
            panel = null;
            break;
        case 5:
            // A retry resends the text and address built the first time.
            startSendTimer();
            break;
        case 6:
            owner.onEvent(1, null);
            break;
        }
        repaintParent();
    }

    /**
     * Cancel or go back, asking for confirmation where needed.
     */
    public final void onUpdate() {
        // Dismissing the confirmation restores the soft keys of the current status.
        if (cancelling) {
            cancelling = false;
            overlayPanel = null;
            updateStatus();
            return;
        }
        switch (status) {
        case 1:
        case 6:
            owner.onEvent(1, null);
            return;
        case 2:
            form.clearCurrent();
            break;
        case 3:
        case 5:
            // Status 4 ignores cancel, so a send under way cannot be interrupted here.
            cancelling = true;
            overlayPanel = new InfoBubble(Messages.get("CANCEL_PROC"), Messages.get("SMS_CANCEL"), UiResources.iconW);
            updateStatus();
            break;
        }
    }

    /**
     * Delegate key events to the form panel.
     *
     * @param keyCode Key code
     * @param action Game action
     */
    public final void onKey(final int keyCode, final int action) {
        if (status == 2) form.handleKey(keyCode, action);
    }

    /**
     * Cleanly close form resources.
     */
    public final void onStop() {
        if (form != null) form.stopFields();
    }

    /**
     * Validate the phone number and proceed to send or show error.
     */
    private void prepareSend() {
        final String[] vals = form.getValues();
        if (isValidNumber(vals[1])) {
            strText = new StringBuffer().append(Messages.get("SMS_1")).append(vals[0])
                .append(Messages.get("SMS_2")).append(strPlayerName)
                .append(Messages.get("SMS_3")).append(Settings.playerName)
                .append(Messages.get("SMS_4")).toString();
            strAddress = new StringBuffer().append("sms://").append(vals[1]).toString();
            startSendTimer();
        } else {
            status = 3;
            panel = new InfoBubble(Messages.get("INVALID_NUM"), Messages.get("INVALID_NUM_T"), UiResources.iconX);
            updateStatus();
        }
    }

    /**
     * Show the sending timer screen and schedule the actual send.
     */
    private void startSendTimer() {
        // Stops the form here, so a retry from status 5 does not need it.
        status = 4;
        if (form != null) {
            form.stopFields();
            form = null;
        }
        panel = new InfoBubble(Messages.get("WAIT"), Messages.get("SENDING_SMS"), UiResources.iconO);
        updateStatus();
        // The send runs on the timer thread after 100 ms, not on the caller's thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public final void run() {
                onFinish();
            }
        },
        100);
    }

    /**
     * Called by the timer after a short delay.
     * Sends the SMS via the Wireless Messaging API.
     */
    public final void onFinish() {
        // The timer is one-shot, so it is cancelled and cleared on its first run.
        timer.cancel();
        timer = null;

        boolean error = false;
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open(strAddress);
            final TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setAddress(strAddress);
            msg.setPayloadText(strText);
            conn.send(msg);
        } catch (Throwable ex) {
            showError(ex.getMessage());
            error = true;
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException ex) {
                // A failing close after a successful send still leaves the screen in the error
                // state, and a retry sends again.
                showError(ex.getMessage());
                error = true;
            }
        }
        if (error) return;

        status = 6;
        panel = new InfoBubble(Messages.get("SUCCESS"), Messages.get("SMS_SUCCESS"), UiResources.iconS);
        updateStatus();
        repaintParent();
    }

    /**
     * Show an error panel with the given message.
     *
     * @param errorText Error description
     */
    private void showError(final String errorText) {
        status = 5;
        String msg = Messages.get("E_SMS");
        // A null or empty reason is left out; otherwise the reason follows in parentheses, e.g.
        // "E_SMS text (reason)".
        if (errorText != null && errorText.length() > 0) {
            msg = new StringBuffer().append(msg).append(" (").append(errorText).append(")").toString();
        }
        panel = new InfoBubble(Messages.get("ERROR"), msg, UiResources.iconX);
        updateStatus();
        repaintParent();
    }

    /**
     * Validate a phone number string.
     *
     * @param str Phone number string
     * @return true if it has at least five characters, all digits except an optional leading '+'
     */
    private static boolean isValidNumber(final String str) {
        // The length counts a leading '+': "+1234" passes, "1234" and "12a45" fail.
        final char[] chars = str.toCharArray();
        if (chars.length < 5) return false;
        int start = 0;
        if (chars[0] == '+') start = 1;
        for (int i = start; i < chars.length; i++) {
            if (!Character.isDigit(chars[i])) return false;
        }
        return true;
    }

    /**
     * Update soft key labels based on current state.
     */
    private final void updateStatus() {
        // The confirmation's keys take priority. Status 2 leaves the current keys unchanged.
        if (cancelling) {
            SoftKeys.setKeys(SoftKeys.OK, SoftKeys.BACK);
            return;
        }
        switch (status) {
        case 1:
            SoftKeys.setKeys(SoftKeys.OK, SoftKeys.NO);
            return;
        case 3:
            SoftKeys.setKeys(SoftKeys.BACK, SoftKeys.CANCEL);
            return;
        case 4:
            SoftKeys.setKeys(SoftKeys.NONE, SoftKeys.CANCEL);
            return;
        case 5:
            SoftKeys.setKeys(SoftKeys.RETRY, SoftKeys.CANCEL);
            return;
        case 6:
            SoftKeys.setKeys(SoftKeys.OK, SoftKeys.NONE);
            return;
        default:
            return;
        }
    }
}
