/*
 * Does Android's part for the app under Robolectric: the real BluetoothLeService is created and
 * handed to every screen that binds it, as the system would; waiting lets background work
 * (loaders, tasks, the server's answers) finish while the main looper runs.
 */
package com.ixritro.gecko.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.ixritro.gecko.BLEDeviceDataSource;
import com.ixritro.gecko.BluetoothLeService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class AndroidHost {

	private static ServiceController<BluetoothLeService> service;
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	private static int startId;

	/**
	 * Creates the real service and makes bindService deliver its binder; no tag is about yet. The
	 * phone plays any sound (one second long). The app starts as a fresh process would: no
	 * database connection, no Facebook session and no tag event from before.
	 */
	public static BluetoothLeService provideService() throws Exception {
		Tag.reset();
		Tag.settle();
		BLEDeviceDataSource.getInstance(RuntimeEnvironment.getApplication()).clear();
		Session.setActiveSession(null);
		Request.setAccount(null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		screens.clear();
		return createService();
	}

	private static BluetoothLeService createService() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(BluetoothLeService.class).create();
		// onBind is called once here, with null rather than the binding Intent Android passes.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.get().onBind(null));
		// As on Android, unbinding does not call the client's onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		return service.get();
	}

	/**
	 * Delivers the startService calls made so far to the service, as the system would; a
	 * stopService call destroys it, and the next screen that binds gets a new one.
	 */
	public static void deliverStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			if (service != null && isService(intent))
				service.get().onStartCommand(intent, 0, ++startId);
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;)
			if (service != null && isService(intent)) {
				// Every stopService destroys the service, even while screens are bound. Android
				// keeps a service bound with BIND_AUTO_CREATE alive until those screens unbind.
				service.destroy();
				createService();
			}
	}

	/** Starts a screen as the system would; once it finishes, waitFor destroys it. */
	public static <T extends Activity> T show(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	private static void destroyFinishedScreens() {
		for (ActivityController<?> controller : new ArrayList<ActivityController<?>>(screens))
			if (controller.get().isFinishing()) {
				screens.remove(controller);
				controller.pause().stop().destroy();
			}
	}

	private static boolean isService(Intent intent) {
		return BluetoothLeService.class.getName().equals(intent.getComponent().getClassName());
	}

	/**
	 * Runs the main looper until the condition holds, its clock passing five times as fast as the
	 * real one; fails after ten seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			deliverStartedServices();
			destroyFinishedScreens();
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a person sees on the screen now. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
