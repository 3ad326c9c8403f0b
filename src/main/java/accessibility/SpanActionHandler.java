package accessibility;

import android.os.Bundle;

public interface SpanActionHandler {
    boolean performAction(int action, Bundle arguments);
}
