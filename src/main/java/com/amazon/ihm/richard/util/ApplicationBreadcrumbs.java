/*
 * Keeps a short history of named breadcrumbs describing which screens the user resumed and when
 * the app went to the background. It fills that history from the event bus it registers with in
 * its constructor. Each resumed activity is recorded by class name, unless the activity supplies
 * its own crumb. Callers compare the history against an expected sequence with matches, startsWith
 * or endsWith. All public methods first call StricterMode.expectMainThread, so they are meant to
 * run on the main thread.
 */
package com.amazon.ihm.richard.util;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.amazon.ihm.android.common.StricterMode;
import com.amazon.ihm.richard.Events;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationBreadcrumbs {

	/**
	 * Lets an activity choose the crumb recorded when it resumes, in place of the one built from
	 * its class name.
	 */
	public interface BreadcrumbOverrider {
		public Breadcrumb getBreadcrumbOverride();
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationBreadcrumbs.class);

	public static final Breadcrumb APP_BACKGROUND = new Breadcrumb("AppBackground");

	/**
	 * Two crumbs are equal exactly when their names are equal. The constructor is private, so
	 * crumbs come only from the from factories or the APP_BACKGROUND constant.
	 */
	public static final class Breadcrumb {
		private final String name;

		private Breadcrumb(final String name) {
			this.name = name;
		}

		@Override
		public boolean equals(final Object object) {
			if (!(object instanceof Breadcrumb)) {
				return false;
			}

			final Breadcrumb other = (Breadcrumb) object;
			return Objects.equal(name, other.name);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(name);
		}

		@Override
		public String toString() {
			return name;
		}

		public static Breadcrumb from(final Activity activity) {
			return fromActivityClass(activity.getClass());
		}

		public static Breadcrumb from(final Fragment fragment) {
			return fromFragmentClass(fragment.getClass());
		}

		/**
		 * The "Activity:" and "Fragment:" prefixes keep an activity crumb and a fragment crumb
		 * distinct even if both classes had the same name.
		 */
		public static Breadcrumb fromActivityClass(final Class<? extends Activity> clazz) {
			return new Breadcrumb("Activity:" + clazz.getName());
		}

		public static Breadcrumb fromFragmentClass(final Class<? extends Fragment> clazz) {
			return new Breadcrumb("Fragment:" + clazz.getName());
		}
	}

	/**
	 * The history is held in an EvictingList created with the argument 5.
	 */
	private final List<Breadcrumb> breadcrumbs = new EvictingList<Breadcrumb>(5);

	public ApplicationBreadcrumbs(final EventBus eventBus) {
		eventBus.register(this);
	}

	public void add(final Breadcrumb breadcrumb) {
		StricterMode.expectMainThread();

		breadcrumbs.add(breadcrumb);

		LOGGER.debug(toString());
	}

	/**
	 * True only when both lists have the same length and match element by element; an empty
	 * argument matches only an empty history.
	 */
	public boolean matches(final List<Breadcrumb> otherBreadcrumbs) {
		StricterMode.expectMainThread();

		if (breadcrumbs.size() != otherBreadcrumbs.size()) {
			return false;
		}

		for (int i = 0; i < otherBreadcrumbs.size(); i++) {
			if (!otherBreadcrumbs.get(i).equals(breadcrumbs.get(i))) {
				return false;
			}
		}

		return true;
	}

	public boolean endsWith(final List<Breadcrumb> otherBreadcrumbs) {
		StricterMode.expectMainThread();

		if (otherBreadcrumbs.size() > breadcrumbs.size()) {
			return false;
		}

		// Aligns the argument with the newest entries: for a history of 4 and an argument of 2 the
		// offset is 2, so argument[0] is compared with history[2] and argument[1] with history[3].
		// An empty argument always matches.
		final int startOffset = breadcrumbs.size() - otherBreadcrumbs.size();
		for (int i = 0; i < otherBreadcrumbs.size(); i++) {
			if (!otherBreadcrumbs.get(i).equals(breadcrumbs.get(i + startOffset))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Compares the argument against the oldest entries from index 0; an empty argument always
	 * matches.
	 */
	public boolean startsWith(final List<Breadcrumb> otherBreadcrumbs) {
		StricterMode.expectMainThread();

		if (otherBreadcrumbs.size() > breadcrumbs.size()) {
			return false;
		}

		for (int i = 0; i < otherBreadcrumbs.size(); i++) {
			if (!otherBreadcrumbs.get(i).equals(breadcrumbs.get(i))) {
				return false;
			}
		}

		return true;
	}

	@Override
	public String toString() {
		StricterMode.expectMainThread();

		return ApplicationBreadcrumbs.class.getSimpleName() + " = " + Iterables.toString(breadcrumbs);
	}

	@Subscribe
	public void onActivityResumedEvent(final Events.ActivityResumedEvent activityResumedEvent) {
		if (activityResumedEvent.activity instanceof BreadcrumbOverrider) {
			add(((BreadcrumbOverrider)activityResumedEvent.activity).getBreadcrumbOverride());
		} else {
			add(Breadcrumb.from(activityResumedEvent.activity));
		}
	}

	@Subscribe
	public void onAppBackgroundEvent(final Events.BackgroundEvent backgroundEvent) {
		// A background crumb is added only after at least one crumb exists and only if the newest
		// crumb is not already a background crumb, so repeated background events collapse into one
		// entry.
		if (!breadcrumbs.isEmpty() && !breadcrumbs.get(breadcrumbs.size() - 1).equals(APP_BACKGROUND)) {
			add(APP_BACKGROUND);
		}
	}
}
