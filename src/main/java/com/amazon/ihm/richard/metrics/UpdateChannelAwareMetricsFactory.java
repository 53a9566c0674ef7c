/*
 * Names metric programs after the debug update channel. When DebugSettingsPreferences reports the
 * channel "dev", each program name gets "-dev" appended, as in "IhmRichard-prod" becoming
 * "IhmRichard-prod-dev"; any other channel leaves names unchanged.
 */
package com.amazon.ihm.richard.metrics;

import android.content.Context;

import com.amazon.client.metrics.MetricsFactory;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.debug.DebugSettingsPreferences;
import com.google.common.base.Preconditions;

public class UpdateChannelAwareMetricsFactory extends ProgramRenamingMetricsFactory {
	private static class UpdateChannelPrefixingProgramRenamer implements ProgramRenamer {

		private final DebugSettingsPreferences debugSettingsPreferences;

		public UpdateChannelPrefixingProgramRenamer(DebugSettingsPreferences debugSettingsPreferences) {

			this.debugSettingsPreferences = Preconditions.checkNotNull(debugSettingsPreferences);
		}

		@Override
		public String renameProgram(String program) {
			// Read on every rename, so switching the channel affects later events without
			// rebuilding the factory.
			String updateChannel = debugSettingsPreferences.getUpdateChannel();
			// Comparing from the literal side means a null channel simply leaves the name
			// unchanged.
			if ("dev".equals(updateChannel)) {
				return program + "-" + updateChannel;
			} else {
				return program;
			}
		}

	}

	public UpdateChannelAwareMetricsFactory(MetricsFactory delegate, Context context) {
		super(delegate, new UpdateChannelPrefixingProgramRenamer(RichardApplication.fromContext(context).getDebugSettingsPreferences()));
	}
}
