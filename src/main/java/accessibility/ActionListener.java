/*
 * Defines a callback that receives a view and one of several empty action marker types, each able
 * to carry an optional Bundle of extras through the shared base class.
 */
package accessibility;

import android.os.Bundle;
import android.view.View;

/**
 * 视图动作监听器
 */
public interface ActionListener {

  abstract class ActionBase {

    Bundle extras;

    public void setExtras(Bundle bundle) {
      extras = bundle;
    }
  }

  final class ActionFocus extends ActionBase {

  }

  final class ActionSelect extends ActionBase {

  }

  final class ActionClear extends ActionBase {

  }

  final class ActionGesture extends ActionBase {

  }

  final class ActionExpand extends ActionBase {

  }

  final class ActionCollapse extends ActionBase {

  }

  final class ActionDismiss extends ActionBase {

  }

  boolean onAction(View widget, ActionBase arguments);


}
