package app.transport;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import r6.a_2;

import di.provider.b_2;

public final class SchedulerConfigFactory implements b_2<SchedulerConfig> {
    private final a_2<b0.a_2> configProvider;
    public SchedulerConfigFactory(a_2<b0.a_2> configProvider){
        this.configProvider = configProvider;
    }

    public static SchedulerConfig provideConfig(b0.a_2 clock){
        // The result of x.f_2.a is passed through t.d_2.c along with the null-provider message.
        return t.d_2.c(x.f_2.a(clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static SchedulerConfigFactory create(a_2<b0.a_2> configProvider) {
        return new SchedulerConfigFactory(configProvider);
    }

    @Override
    public SchedulerConfig get(){
        return provideConfig(this.configProvider.get());
    }
}
