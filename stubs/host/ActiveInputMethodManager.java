/*
 * Part of the stand-in host (see AppHost): the device's keyboard, which serves the focused text
 * field, so that InputMethodManager.isActive() is true as on a device. Robolectric's own says false.
 */
package host;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@Implements(InputMethodManager.class)
public class ActiveInputMethodManager extends ShadowInputMethodManager {

    /**
     * Always true here, unlike Android, where it is false while the keyboard serves no view.
     */
    @Override
    @Implementation
    protected boolean isActive() {
        return true;
    }
}
