package com.mobile.bizo.fiszki;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.lifecycle.LifecycleDispatcher;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test support (host part): Android's process start. Android creates the manifest's content
 * providers after the application's attachBaseContext and before its onCreate (androidx.startup
 * starts ProcessLifecycleOwner and WorkManager there); Robolectric does not, and it creates the
 * application before any test code runs, so AppDriver and Launcher start the app through this.
 * Each test is a new process, but the libraries' process-wide singletons live on in Robolectric's
 * class loader: they begin anew first.
 */
@Implements(Instrumentation.class)
public class ProcessStartShadow extends ShadowInstrumentation {

	/**
	 * Steps run in Android's order: singletons are reset, then providers are created and attached,
	 * and only then does the real onCreate run.
	 */
	@Implementation
	protected void callApplicationOnCreate(Application app) throws Exception {
		// Cleared so AppInitializer and WorkManager build new instances for this test's
		// application instead of reusing the last test's.
		ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
		ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
		WorkManagerImpl.setDelegate(null);
		// ProcessLifecycleOwner is a single process-wide instance. Its counters, flags and
		// registry return to a fresh process's state, so lifecycle events start over.
		LifecycleOwner owner = ProcessLifecycleOwner.get();
		ReflectionHelpers.setField(owner, "startedCounter", 0);
		ReflectionHelpers.setField(owner, "resumedCounter", 0);
		ReflectionHelpers.setField(owner, "pauseSent", true);
		ReflectionHelpers.setField(owner, "stopSent", true);
		ReflectionHelpers.setField(owner, "registry", new LifecycleRegistry(owner));
		// Clearing the flag lets LifecycleDispatcher's one-time setup run again for this
		// application.
		ReflectionHelpers.<AtomicBoolean>getStaticField(LifecycleDispatcher.class, "initialized").set(false);

		// Each manifest provider is built with its no-argument constructor and attached, which
		// runs its onCreate. Every ;-separated authority is registered so ContentResolver lookups
		// reach it.
		for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
			ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
			provider.attachInfo(app, info);
			for (String authority : info.authority.split(";")) ShadowContentResolver.registerProviderInternal(authority, provider);
		}
		// @Direct reaches the framework method, not this shadow, so Application.onCreate runs once
		// and after the providers.
		reflector(InstrumentationDirect.class, realObject).callApplicationOnCreate(app);
	}

	@ForType(Instrumentation.class)
	interface InstrumentationDirect {
		@Direct
		void callApplicationOnCreate(Application app);
	}
}
