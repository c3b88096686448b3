package com.jalrafen.audiobible.fragment;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.activity.RelatedMaterialActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.Managers;

/**
 * Base class for the related material fragments, providing common functionality.
 *
 */
public abstract class RelatedMaterialFragment extends Fragment {

    /*
     * Constants
     */

    public static String ARGS_CONTENT_FILE = "file";

    /*
     * Protected Methods
     */

    protected boolean needsPurchase(String contentFile) {
        // List files are always free to open; any other content needs the billing manager to allow
        // study text.
        return !contentFile.endsWith(".list") && !Managers.get(BillingManager.class).canDisplayStudyText(null);
    }

    protected void push(String contentFile, String contentTitle) {
        if (needsPurchase(contentFile)) {
            // Content that must be bought triggers the purchase check instead of opening.
            Managers.get(BillingManager.class).checkStudyAllowed(getActivity(), null, null);
        } else if (getParentFragment() instanceof StudyOptionsContainerFragment) {
            ((StudyOptionsContainerFragment)getParentFragment()).push(contentFile, contentTitle, true);
        } else if (getActivity() instanceof RelatedMaterialActivity) {
            ((RelatedMaterialActivity)getActivity()).push(contentFile, contentTitle);
        }
    }
}
