/*
 * Runs a screen or job on top of a FormListener owner, which calls the on* hooks to start it,
 * paint it, pass keys to it and stop it. launchWith stores a task code, text and data, then runs
 * work() on a new thread. Subclasses override work() to read those fields, and reach the owner
 * through showDialog, repaintParent and returnToParent.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

public abstract class BackgroundTask implements Runnable {

    public FormListener owner;
    public int status = -1;
    public Timer timer = null;
    public int taskCode;
    public String text;
    public Object data;

    public abstract void onStart();
    public abstract void onPaint(Graphics g);
    public abstract void onBack();
    public abstract void onUpdate();
    public abstract void onKey(int keyCode, int action);
    public abstract void onStop();

    public BackgroundTask(FormListener owner) {
        this.owner = owner;
    }

    public final void showDialog(String title, String text) {
        owner.showInfo(title, text);
    }

    public final void repaintParent() {
        owner.repaint();
    }

    public void run() {
        work();
    }

    public void work() {}

    public final void launch(int taskCode) {
        launchWithText(taskCode, null);
    }

    public final void launchWithText(int taskCode, String text) {
        launchWith(taskCode, text, null);
    }

    public final void launchWithData(int taskCode, Object data) {
        launchWith(taskCode, null, data);
    }

    /**
     * The fields are set before the thread starts, so work() sees this call's values. Each call
     * starts another thread on this same object.
     */
    public final void launchWith(int taskCode, String text, Object data) {
        this.taskCode = taskCode;
        this.text = text;
        this.data = data;
        new Thread(this).start();
    }

    public final void returnToParent() {
        owner.onConfirm();
    }

    public void onFinish() {}
}
