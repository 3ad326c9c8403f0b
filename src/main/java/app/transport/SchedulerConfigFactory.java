/*
 * Dependency-injection factory for SchedulerConfig. get takes a Clock from the provider, returns
 * SchedulerConfig.getDefault for it, and rejects a null result through Preconditions.checkNotNull.
 */
package app.transport;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

public final class SchedulerConfigFactory implements Factory<SchedulerConfig> {
    private final Provider<Clock> configProvider;
    public SchedulerConfigFactory(Provider<Clock> configProvider){
        this.configProvider = configProvider;
    }

    public static SchedulerConfig provideConfig(Clock clock){
        // The result of SchedulerConfig.getDefault is passed through Preconditions.checkNotNull along with the null-provider message.
        return Preconditions.checkNotNull(SchedulerConfig.getDefault(clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static SchedulerConfigFactory create(Provider<Clock> configProvider) {
        return new SchedulerConfigFactory(configProvider);
    }

    @Override
    public SchedulerConfig get(){
        // Calls getDefault again on every call with a freshly provided Clock; no config is cached
        // here.
        return provideConfig(this.configProvider.get());
    }
}
