/*
 * Fills the step-name and step-description text views of a layout from string resource ids.
 */
package ellalor.lanleria;

import android.view.View;
import android.widget.TextView;

public class NavigatorPanelHelper {
    public static void setStepInformation(View mainView, int stepNameId, int stepDescriptionId) {
        View stepNameView = mainView.findViewById(R.id.stepName);
        // Views absent from the given layout are skipped; any view that is found must be a
        // TextView.
        if (stepNameView != null) {
            ((TextView) stepNameView).setText(mainView.getResources().getString(stepNameId));
        }
        View stepDescriptionView = mainView.findViewById(R.id.stepDescription);
        if (stepDescriptionView != null) {
            ((TextView) stepDescriptionView).setText(mainView.getResources().getString(stepDescriptionId));
        }
    }
}
