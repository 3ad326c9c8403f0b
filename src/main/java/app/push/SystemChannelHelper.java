package app.push;

import com.transsion.push.config.PushRepository;

/**
 * The system push channel (this app's provider) stops serving once the push server has told it
 * to destroy itself; the push SDK keeps that flag.
 */
public class SystemChannelHelper {
    public static boolean isSelfDestroy() {
        return PushRepository.getInstance().getSpValue("system_channel_destroy", Boolean.FALSE);
    }
}
