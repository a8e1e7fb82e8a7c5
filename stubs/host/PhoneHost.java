/*
 * Stand-in for the phone: Robolectric hosts the app. It launches the activity that the manifest's
 * launcher intent names and prints what that first screen shows, and creates the services that the
 * app starts. The phone's contacts store is ContactsStore. Run it with
 *   mvn -q test -Dtest=PhoneHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

	private static Context contactsFor;

	/** Launches the launcher activity as the phone's home screen would, on a phone with a contacts store. */
	public static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		if (contactsFor != context) {
			contactsFor = context;
			Robolectric.setupContentProvider(ContactsStore.class, ContactsStore.AUTHORITY);
		}
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Creates each service that the app asked to start, as the phone would. */
	public static void startServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
		}
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString()
					: "[" + text.getHint() + "]";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i));
		}
	}
}
