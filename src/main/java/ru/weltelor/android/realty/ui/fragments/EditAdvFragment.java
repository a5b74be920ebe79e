/*
 * Reuses the add-advert flow to edit an existing advert. The controller is built for form kind 2
 * from data made from the rubric and the full advert, then loads the advert by its id. The flow
 * starts at step 1, so page 0 is never the first step. The edit flow turns off swipe back, adds no
 * refresh menu item and numbers the title from the first step.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.helpers.FormDataBuilder;
import ru.weltelor.android.realty.model.form.FormController;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.forms.FormDataObject;

public class EditAdvFragment extends AddAdvFragment {
    protected RubricParams rubricParams;
    protected AdvFull advFull;

    /**
     * Starts at page 1 with showHomeAsUp true. Null values are left out; a missing advert makes
     * onLoadMore return false, and the error view is shown.
     */
    public static Bundle createEditArguments(final RubricParams rubric,
            final AdvFull advFull) {
        Bundle args = createStepArguments(1);
        if (rubric != null) {
            args.putParcelable("RubricParams", rubric);
        }
        if (advFull != null) {
            args.putParcelable("AdvFull", advFull);
        }
        return args;
    }

    /**
     * Unlike the add flow, it attaches no captcha and catches any Exception, and it returns false
     * on any failure.
     */
    private boolean createEditForm() {
        FormDataObject data = FormDataBuilder.buildFromAdvert(rubricParams, advFull);
        try {
            form = formFactory.createForm(2, data, App.isAuthorized());
            form.attachActivity(getActivity());
            form.setCountListener(new StepListener());
            form.attachLocation(App.getLocationLoader());
            form.loadAdvert(advFull.advId);
            form.editDoneListener = new EditFormSuccessListener();
        } catch (final Exception e) {
            e.getMessage();
            return false;
        }
        return true;
    }

    @Override
    protected final String getScreenName() {
        return "CommonEditAdvFragment";
    }

    @Override
    protected final boolean onLoadMore() {
        return advFull != null && createEditForm();
    }

    @Override
    protected final void updateTitle() {
        // Counts from the first step: with first step 1, page 1 shows step 1.
        setActionBarTitle(getString(R.string.title_edit, form.getCurrentPage() + 1 - getFirstStep()));
    }

    @Override
    protected final int getBannedMessageRes() {
        return R.string.edit_banned;
    }

    @Override
    protected final String getLogTag() {
        return "CommonEditAdvFragment";
    }

    /**
     * Set after super.onAttach so every step page is built with canSwipeBack false.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        swipeEnabled = false;
    }

    /**
     * The fields are read before super.onCreate because the base onCreate calls onLoadMore, which
     * needs them.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        if (getArguments() != null) {
            rubricParams = getArguments().getParcelable("RubricParams");
            advFull = getArguments().getParcelable("AdvFull");
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Left empty so the refresh item is not added; super is not called.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    }

    private final class EditFormSuccessListener implements FormController.EditDoneListener {
        @Override
        public final void onEditDone() {
            logFormSuccess();
        }
    }
}
