package com.RenmeVex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.RenmeVex.RenmeVex;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the phone that runs the dialer, with Robolectric as its Android: it launches the
 * activities that the app starts, delivers touch, keys, menu choices, typing, button presses, list
 * taps and a contacts app's pick to the top window, draws the screen, and gives the app a silent
 * microphone that runs in real time. It calls none of the app's own methods for that.
 */
public class Device {

	private final Application iApplication = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> iStack = new ArrayList<ActivityController<? extends Activity>>();
	// activities started for a result: the intent, and the activity that gets the result
	private final Map<Activity, Intent> iRequests = new HashMap<Activity, Intent>();
	private final Map<Activity, Activity> iCallers = new HashMap<Activity, Activity>();
	private IntentForResult iPendingPick = null;
	private Activity iPickCaller = null;
	private final Contacts iContacts;

	public Device() throws PackageManager.NameNotFoundException {
		// the user granted what the app asks for
		String[] permissions = iApplication.getPackageManager().getPackageInfo(iApplication.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(iApplication).grantPermissions(permissions);
		// a 20 ms frame of silence takes 20 ms
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException ex) {
					return 0;
				}
				Arrays.fill(data, offset, offset + size, (byte)0);
				return size;
			}
		});
		iContacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** Starts the dialer as the launcher does. */
	public RenmeVex Boot() {
		ActivityController<RenmeVex> launcher = Robolectric.buildActivity(RenmeVex.class);
		iStack.add(launcher);
		launcher.create().start().resume().visible();
		Settle();
		Draw();
		return launcher.get();
	}

	/** Turns the phone: the top activity is destroyed and made again, as on a configuration change. */
	public Activity Rotate() {
		iStack.get(iStack.size() - 1).recreate();
		Settle();
		return Top();
	}

	public Activity Top() {
		return iStack.get(iStack.size() - 1).get();
	}

	public Dialog TopDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private View TopWindow() {
		Dialog dialog = TopDialog();
		return (dialog != null ? dialog.getWindow() : Top().getWindow()).getDecorView();
	}

	/** Runs one command line; answers what the screen shows after it. */
	public String Command(String line) throws IOException {
		if (iStack.isEmpty()) return "the dialer has closed";
		String[] words = line.trim().split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
			case "tap":
			case "hold":
				String[] xy = rest.split("\\s+");
				Touch(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), words[0].equals("hold") ? 2500 : 0);
				break;
			case "back":
				Key(KeyEvent.KEYCODE_BACK);
				break;
			case "menu":
				Menu(rest);
				break;
			case "type":
				String[] field = rest.split(" ", 2);
				int id = iApplication.getResources().getIdentifier(field[0], "id", iApplication.getPackageName());
				View edit = TopWindow().findViewById(id);
				if (!(edit instanceof EditText)) return "no field " + field[0];
				((EditText)edit).setText(field.length > 1 ? field[1] : "");
				break;
			case "press":
				Button button = Find(TopWindow(), Button.class, rest);
				if (button == null) return "no button " + rest;
				button.performClick();
				break;
			case "row":
				ListView list = Find(TopWindow(), ListView.class, null);
				int row = Integer.parseInt(rest);
				list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
				break;
			case "contact":
				if (iPendingPick == null) return "no contact pick is waiting";
				// the number starts at the first word that starts with a digit, + or (
				String[] nameNumber = rest.split("\\s+(?=[0-9+(])", 2);
				long contact = nameNumber.length < 2 ? iContacts.Add("", rest) : iContacts.Add(nameNumber[0], nameNumber[1]);
				Intent picked = new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, contact));
				shadowOf(iPickCaller).receiveResult(iPendingPick.intent, Activity.RESULT_OK, picked);
				iPendingPick = null;
				break;
			case "wait":
				Wait((long)(Double.parseDouble(rest) * 1000));
				break;
			case "shot":
				try (FileOutputStream out = new FileOutputStream(rest)) {
					Draw().compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			default:
				return "unknown command: " + line;
		}
		Settle();
		if (iStack.isEmpty()) return "the dialer has closed";
		Draw();
		return Describe();
	}

	/** A touch at x,y of the dial screen's view, held for holdMillis. */
	public void Touch(int x, int y, long holdMillis) {
		int[] at = new int[2];
		View dial = Top().findViewById(com.RenmeVex.R.id.main_view);
		if (dial != null) dial.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		DispatchTouch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x + at[0], y + at[1], 0));
		Settle();
		if (holdMillis > 0) Wait(holdMillis);
		DispatchTouch(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + at[0], y + at[1], 0));
	}

	private void DispatchTouch(MotionEvent event) {
		Dialog dialog = TopDialog();
		if (dialog != null) dialog.dispatchTouchEvent(event);
		else Top().dispatchTouchEvent(event);
	}

	public void Key(int keyCode) {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent event = new KeyEvent(action, keyCode);
			Dialog dialog = TopDialog();
			if (dialog != null) dialog.dispatchKeyEvent(event);
			else Top().dispatchKeyEvent(event);
		}
	}

	/** Opens the top activity's options menu as the window does and selects the item titled title. */
	public boolean Menu(String title) {
		Activity top = Top();
		Menu menu = new RoboMenu(top);
		top.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		top.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) return top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		}
		return false;
	}

	/** Lets real time pass, with the main looper's clock kept in step. */
	public void Wait(long millis) {
		long last = System.currentTimeMillis(), end = last + millis;
		while (last < end) {
			try {
				Thread.sleep(Math.min(end - last, 50));
			} catch (InterruptedException ex) {
				return;
			}
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			Settle();
		}
	}

	/** Runs what is due on the main looper, launches started activities and closes finished ones. */
	public void Settle() {
		for (boolean changed = true; changed && !iStack.isEmpty(); ) {
			shadowOf(Looper.getMainLooper()).idle();
			changed = false;
			IntentForResult started;
			while ((started = shadowOf(Top()).getNextStartedActivityForResult()) != null) {
				Launch(started);
				changed = true;
			}
			for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(iStack)) {
				if (controller.get().isFinishing()) {
					Close(controller);
					changed = true;
				}
			}
		}
	}

	private void Launch(IntentForResult started) {
		Intent intent = started.intent;
		if (Intent.ACTION_PICK.equals(intent.getAction())) {
			// the contacts app opens; the command 'contact' answers it
			iPendingPick = started;
			iPickCaller = Top();
			return;
		}
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(iApplication.getPackageName()))
			return;
		Activity caller = Top();
		iStack.get(iStack.size() - 1).pause();
		ActivityController<? extends Activity> controller;
		try {
			controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
		iStack.add(controller);
		if (started.requestCode >= 0) {
			iRequests.put(controller.get(), intent);
			iCallers.put(controller.get(), caller);
		}
		controller.create().start().resume().visible();
	}

	private void Close(ActivityController<? extends Activity> controller) {
		Activity closed = controller.get();
		boolean top = closed == Top();
		iStack.remove(controller);
		controller.pause().stop().destroy();
		Intent request = iRequests.remove(closed);
		Activity caller = iCallers.remove(closed);
		if (request != null && caller != null && !caller.isFinishing())
			shadowOf(caller).receiveResult(request, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
		if (top && !iStack.isEmpty()) iStack.get(iStack.size() - 1).resume();
	}

	/** Draws the screen as the device shows it: the top activity, with a showing dialog over it. */
	public Bitmap Draw() {
		View screen = Top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = TopDialog();
		if (dialog != null) {
			View window = dialog.getWindow().getDecorView();
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		return bitmap;
	}

	/** The top activity, the showing dialog's title, and the top window's fields and list rows. */
	public String Describe() {
		StringBuilder text = new StringBuilder(Top().getClass().getSimpleName());
		Dialog dialog = TopDialog();
		if (dialog != null) text.append(" | dialog: ").append(((ShadowDialog)Shadow.extract(dialog)).getTitle());
		Describe(TopWindow(), text);
		return text.toString();
	}

	private void Describe(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof EditText) {
			text.append(" | ").append(iApplication.getResources().getResourceEntryName(view.getId()))
					.append("=").append(((EditText)view).getText());
		} else if (view instanceof ListView) {
			ListView list = (ListView)view;
			for (int i = 0; i < list.getCount(); i++)
				text.append(" | row ").append(i).append(": ").append(String.valueOf(list.getItemAtPosition(i)).replace("\n", " / "));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				Describe(((ViewGroup)view).getChildAt(i), text);
		}
	}

	/** The first view of that class in the tree, with that text when text is set. */
	private static <T extends View> T Find(View view, Class<T> kind, String text) {
		if (kind.isInstance(view) && view.getVisibility() == View.VISIBLE
				&& (text == null || text.contentEquals(((TextView)view).getText())))
			return kind.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				T found = Find(((ViewGroup)view).getChildAt(i), kind, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The contacts app's provider: the phone numbers picked with 'contact'. */
	public static class Contacts extends ContentProvider {
		private final List<String[]> iRows = new ArrayList<String[]>();

		long Add(String name, String number) {
			iRows.add(new String[] {String.valueOf(iRows.size() + 1), number, name});
			return iRows.size();
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone._ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
			for (String[] row : iRows)
				if (selectionArgs == null || row[0].equals(selectionArgs[0])) cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
