/*
 * Checks whether the location API exists and can be used, and shows the result. onStart puts up a
 * waiting bubble and sets status 1. After 100 ms, a timer runs onFinish on the timer's thread,
 * which looks up a LocationProvider and maps the outcome to a status: 2 available, 3 temporarily
 * unavailable, -1 API missing, -2 out of service or any other failure. Only status 2 saves
 * settings. Back and update keys either toggle a help dialog while waiting or set cancelled and
 * leave.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.location.LocationProvider;

public final class GpsCheckScreen
	extends BackgroundTask
{
	public GpsCheckScreen(FormListener owner)
	{
		super(owner);
		statusMessage = new InfoBubble(Messages.get("WAIT"), Messages.get("JSR_CHECK"), UiResources.iconO);
	}
	
	public final void onStart()
	{
		status = 1;
		updateStatus();
		timer = new Timer();
		// Running the check on the timer's thread keeps onStart from blocking during the provider
		// lookup.
		timer.schedule(new TimerTask()
		{
			public final void run()
			{
				onFinish();
			}
		}, 100L);
	}
	
	public final void onFinish()
	{
		String title;
		String body;
		Image icon;
		
		try
		{
			// Probing the class by name turns a missing location API into ClassNotFoundException,
			// which gives status -1.
			Class.forName("javax.microedition.location.LocationProvider");
			LocationProvider p = LocationProvider.getInstance(null);
			// cancelled is checked after each possibly slow call, so a user who has already left
			// gets no result bubble and no settings save.
			if (cancelled) {
				return;
			}
			int state = p.getState();
			if (cancelled) {
				return;
			}
			if (state == LocationProvider.AVAILABLE)
			{
				status = 2;
			}
			else if (state == LocationProvider.TEMPORARILY_UNAVAILABLE)
			{
				status = 3;
			}
			else
				status = -2;

		}
		catch (ClassNotFoundException cnfe) {
			status = -1;
		}
		catch (Exception e) {
			status = -2;
		}
		
		// Determine the text depending on status field
		switch (status)
		{
			case 3:
				title = Messages.get("E_JSR_TU");
				body = Messages.get("E_JSR_TU_T");
				icon = UiResources.iconW;
				break;

			case 2:
				title = Messages.get("SUCCESS");
				body = Messages.get("JSR_ACCEPTED");
				icon = UiResources.iconS;
				// Location method 2 is recorded in Settings so saveSettings can store it.
				Settings.locationMethod = 2;
				owner.saveSettings();
				break;

			case -2:
				title = Messages.get("E_JSR_OOS");
				body = Messages.get("E_JSR_OOS_T");
				icon = UiResources.iconX;
				break;

			case -1:
			default:
				title = Messages.get("E_JSR_NO");
				body = Messages.get("E_JSR_NO_T");
				icon = UiResources.iconX;
				break;

		}
		
		// Update UI
		statusMessage = new InfoBubble(title, body, icon);
		updateStatus();
		owner.repaint();
	}
	
	public final void onPaint(Graphics g)
	{
		statusMessage.paint(g);
		if (dialog != null)
		{
			dialog.paint(g);
		}
	}
	
	public final void onKey(int keyCode, int action)
	{
		if (dialog != null)
		{
			dialog.handleKey(keyCode, action);
		}
		if (statusMessage != null)
		{
			// The dialog sees the event first, but the bubble still scrolls: down, or up.
			if (action == Canvas.DOWN)
			{
				statusMessage.scroll(true);
				return;
			}
			else if (action == Canvas.UP)
			{
				statusMessage.scroll(false);
			}
		}
	}
	
	public final void onBack()
	{
		// While the check is still waiting, back toggles the help dialog: the first press opens it
		// and the second closes it. After a result, back leaves the screen.
		if (status == 1)
		{
			if (dialog == null)
			{
				dialog = new Dialog(owner, "GPS_WAITING");
				dialog.show();
			}
			else
			{
				dialog = null;
				updateStatus();
				repaintParent();
			}
		}
		else
		{
			cancelled = true;
			returnToParent();
		}
	}
	
	public final void onUpdate()
	{
		// Unlike back, update leaves the screen even while the check is still waiting, unless a
		// dialog is open.
		if (dialog != null)
		{
			dialog = null;
			updateStatus();
			repaintParent();
		}
		else
		{
			cancelled = true;
			returnToParent();
		}
	}
	
	public final void onStop()
	{
	}
	
	private final void updateStatus()
	{
		// While a dialog is shown, the soft keys are left as the dialog set them.
		if (dialog == null)
		{
			switch (status)
			{
				case 1:
					SoftKeys.setKeys(SoftKeys.HELP, SoftKeys.CANCEL);
					break;

				default:
					SoftKeys.setKeys(SoftKeys.OK, SoftKeys.NONE);
					break;

			}
		}
	}
	
	private InfoBubble statusMessage;
	
	/**
	 * Written on the UI thread and read on the timer thread running onFinish.
	 */
	private boolean cancelled = false;
	
	private Dialog dialog;
}
