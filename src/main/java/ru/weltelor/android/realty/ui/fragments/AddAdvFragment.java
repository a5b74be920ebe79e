/*
 * Runs a multi-step advert entry form: a FormController built in onCreate drives a ViewPager whose
 * pages are AddFormFragment instances, one per step. If building the controller throws
 * IllegalStateException, onCreate skips the open event, and a null controller makes onCreateView
 * show an error EmptyView instead of the pager. Swiping is switched off, so onContinue and
 * onBackPressed move the controller and the pager together through goToStep and log each move to
 * analytics. File picks, capture results and address or city choices from the activity reach the
 * controller only when it exists. The current page and the controller's state bundle are saved and
 * restored across recreation.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.app.location.AddressOption;
import ru.weltelor.android.realty.app.location.City;
import ru.weltelor.android.realty.model.form.FormController;
import ru.weltelor.android.realty.model.form.FormController2;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.contract.AddressSelectionView;
import ru.weltelor.android.realty.ui.contract.ProgressHost;
import ru.weltelor.android.utils.library.AnalyticsUtils;
import ru.weltelor.android.utils.library.filepick.FilePicker;
import ru.weltelor.android.utils.library.filepick.UriListener;
import ru.weltelor.android.utils.library.forms.FormDataObject;
import ru.weltelor.android.utils.library.view.EmptyView;

public class AddAdvFragment extends BaseFragment implements AddressSelectionView, ProgressHost,
        AddFormFragment.FormControllerProvider, AddFormFragment.PagerController, UriListener {
    /**
     * Created in onCreateView only when a controller exists, so it stays null on the error path.
     */
    protected LockableViewPager pager;
    protected StepsAdapter pagerAdapter;
    /**
     * Taken from the app's forms store in onAttach, which runs before onCreate needs it in
     * onLoadMore.
     */
    protected FormController2 formFactory;
    /**
     * Null when the controller could not be built; callbacks from the host check it before use.
     */
    protected FormController form;
    /**
     * Passed to step pages as canSwipeBack for the first step only; EditAdvFragment sets it to
     * false.
     */
    protected boolean swipeEnabled = true;

    /**
     * The two keys are read back by updateHomeAsUp and getFirstStep. For example,
     * createStepArguments(1) makes page index 1 the first step, so back from page 1 is left to the
     * host.
     */
    public static Bundle createStepArguments(final int firstStep) {
        Bundle args = new Bundle();
        args.putBoolean("showHomeAsUp", true);
        args.putInt("firstStep", firstStep);
        return args;
    }

    /**
     * Sets the host's loading state to the opposite of enabled, unless the arguments carry
     * showHomeAsUp=true, in which case nothing happens. With no arguments it always sets it.
     * Called with page > 0 on each page change and with false from onDestroy.
     */
    private void updateHomeAsUp(final boolean enabled) {
        if (getArguments() != null) {
            if (!getArguments().getBoolean("showHomeAsUp", false)) {
                authController.setLoading(!enabled);
            }
        } else {
            authController.setLoading(!enabled);
        }
    }

    @Override
    protected String getScreenName() {
        return "CommonAddAdvFragment";
    }

    @Override
    public final void onUriPicked(final Uri uri) {
        if (form != null) {
            form.getUploadSession().onUriPicked(uri);
        }
    }

    @Override
    public final void onAddressSelected(final AddressOption aop, final int position) {
        if (form != null) {
            form.onAddressSelected(aop, position);
        }
    }

    @Override
    public final void onCitySelected(final City city) {
        if (form != null) {
            form.onCitySelected(city);
        }
    }

    @Override
    public final void onCaptureResult(final boolean finished) {
        if (form != null) {
            form.getUploadSession().onCaptureResult(finished);
        }
    }

    @Override
    public final boolean isPageVisible(final int position) {
        // Every page but the last gets the Continue footer. For example, with 5 steps, position 4
        // has none.
        return position != pagerAdapter.getCount() - 1;
    }

    @Override
    public final FormController getFormController() {
        return form;
    }

    /**
     * Reads the step from the controller, not the pager. With 5 steps and current page 4, nextPage
     * is 5, which is not below the count, so nothing happens on the last step.
     */
    @Override
    public final void onContinue() {
        int currentPage = form.getCurrentPage();
        int nextPage = currentPage + 1;
        if (nextPage < pagerAdapter.getCount()) {
            goToStep(nextPage);
            trackPageSelected(nextPage, true);
        }
    }

    /**
     * Builds the controller for form kind 1 from the store's data and wires in the activity,
     * step-count listener, location loader, captcha when needed, and the success listener. Returns
     * false if any of these steps throws IllegalStateException; if the throw comes from
     * createForm, form keeps its earlier value.
     */
    protected boolean onLoadMore() {
        final FormDataObject formData = formFactory.getFormData(1);
        try {
            form = formFactory.createForm(1, formData, App.isAuthorized());
            form.attachActivity(getActivity());
            form.setCountListener(new StepListener());
            form.attachLocation(App.getLocationLoader());
            // The captcha is attached only for guests, and only when the config requires it.
            if (!App.isAuthorized() && App.getDictionaryStore().captchaRequired) {
                form.attachCaptcha(App.getCaptchaRequest());
            }
            form.addDoneListener = new FormSuccessListener();
        } catch (final IllegalStateException e) {
            e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * The title shows a 1-based step number: page 0 gives step 1.
     */
    protected void updateTitle() {
        setActionBarTitle(getString(R.string.title_add, form.getCurrentPage() + 1));
    }

    /**
     * Returns true only when it handles back itself, which needs a controller and a pager past the
     * first step. For example, with firstStep 1 and the pager on page 1, it returns false and the
     * host handles back.
     */
    @Override
    public final boolean onBackPressed() {
        boolean back = form != null && pager.getCurrentItem() > getFirstStep();
        if (back) {
            int prevPage = form.getCurrentPage() - 1;
            if (prevPage >= 0) {
                goToStep(prevPage);
                trackPageSelected(prevPage, false);
            }
        }
        return back;
    }

    /**
     * 0 when there are no arguments or the key is absent.
     */
    protected final int getFirstStep() {
        int firstStep = 0;
        if (getArguments() != null) {
            firstStep = getArguments().getInt("firstStep", 0);
        }
        return firstStep;
    }

    /**
     * The controller is updated first because the pager's onPageSelected calls updateTitle, which
     * reads the controller's current page.
     */
    private void goToStep(final int toStep) {
        form.setCurrentPage(toStep);
        pager.setCurrentItem(toStep);
    }

    /**
     * Null when no controller exists, so callers must handle a missing uploader.
     */
    @Override
    public final FilePicker getProgress() {
        return form != null ? form.getUploadSession().uploader : null;
    }

    protected int getBannedMessageRes() {
        return R.string.add_banned;
    }

    protected String getLogTag() {
        return "CommonAddAdvFragment";
    }

    /**
     * Produces an event such as "CommonAddAdvFragment. Form lifecycle" with State=Success;
     * subclasses change the prefix through getLogTag.
     */
    protected final void logFormSuccess() {
        Map<String, String> params = new HashMap<>();
        params.put("State", "Success");
        AnalyticsUtils.logEvent(String.format("%s. Form lifecycle", getLogTag()), params);
    }

    /**
     * For example, pageIndex 2 going forward logs "Page 3 forward".
     */
    private void trackPageSelected(final int pageIndex, final boolean forward) {
        Map<String, String> params = new HashMap<>();
        params.put("Selected", String.format("Page %s %s", pageIndex + 1, forward ? "forward" : "back"));
        AnalyticsUtils.logEvent(String.format("%s. Page selected", getLogTag()), params);
    }

    /**
     * Uses the saved page when there is one, otherwise the first step. The page is set before
     * restoreState, and the title after both so it reflects the final page. Bit 8 is set even
     * without a controller.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (form != null) {
            int firstStep = savedInstanceState != null ? savedInstanceState.getInt("currentPage", getFirstStep()) : getFirstStep();
            goToStep(firstStep);
            if (savedInstanceState != null) {
                form.restoreState(savedInstanceState.getBundle("controllerState"));
            }
            updateTitle();
        }
        addFlag(8);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        formFactory = App.getFormsStore();
        addFlag(1);
    }

    /**
     * Bit 2 is set only when the controller was built, so onDestroy releases the controller only
     * in that case.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (onLoadMore()) {
            Map<String, String> params = new HashMap<>();
            params.put("State", "Open");
            AnalyticsUtils.logEvent(String.format("%s. Form lifecycle", getLogTag()), params);
            addFlag(2);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Item id 1 is the id that onOptionsItemSelected matches for the reset.
        MenuItem refreshMenu = menu.add(Menu.NONE, 1, Menu.NONE, R.string.ab_refresh);
        MenuItemCompat.setShowAsAction(refreshMenu, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        refreshMenu.setIcon(R.drawable.ic_refresh_white_24dp);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Without a controller it returns the error view; otherwise it builds the pager in code. The
     * pager is given a fixed id because FragmentPagerAdapter uses the container id in its child
     * fragment tags. The page listener is added before the adapter is set.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View content;
        if (form == null) {
            EmptyView emptyView = (EmptyView) inflater.inflate(R.layout.empty, container, false);
            content = emptyView;
            emptyView.setMessageText(getString(R.string.eav_error_text));
        } else {
            pager = new LockableViewPager(getActivity());
            pager.setId(R.id.pager);
            pager.pagingEnabled = false;
            pagerAdapter = new StepsAdapter(getChildFragmentManager());
            pager.addOnPageChangeListener(new PageChangeListener());
            pager.setAdapter(pagerAdapter);
            content = pager;
        }
        // Opaque, so the form covers what lies under it (the card, in DetailsActivity).
        content.setBackgroundResource(R.color.window_background);
        addFlag(4);
        return content;
    }

    /**
     * Releases the controller and clears bit 2, so this block runs once per created form.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hasFlag(2)) {
            if (form != null) {
                form.release();
            }
            updateHomeAsUp(false);
            toggleFlag(2);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the page listener so a pager that is being torn down does not call updateTitle or
        // updateHomeAsUp.
        if (pager != null) {
            pager.clearOnPageChangeListeners();
        }
        toggleFlag(4);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (hasFlag(1)) {
            toggleFlag(1);
        }
    }

    /**
     * Item 1 resets the form and jumps the pager to the controller's page without animation; it
     * counts as handled even when there is no controller.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean selected;
        switch (item.getItemId()) {
            case 1:
                selected = true;
                if (form != null) {
                    form.resetForm();
                    pager.setCurrentItem(form.getCurrentPage(), false);
                }
                break;
            default:
                selected = super.onOptionsItemSelected(item);
        }
        return selected;
    }

    /**
     * Uses the same keys that onActivityCreated reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (form != null) {
            outState.putBundle("controllerState", form.saveState());
            outState.putInt("currentPage", form.getCurrentPage());
        }
    }

    private final class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public final void onPageScrolled(int i, float v, int i2) {
        }

        /**
         * Updates the title and the host's loading state whether the page changed by code or any
         * other way.
         */
        @Override
        public final void onPageSelected(final int page) {
            updateTitle();
            updateHomeAsUp(page > 0);
        }

        @Override
        public final void onPageScrollStateChanged(int i) {
        }
    }

    /**
     * Starts at 5 steps until the controller reports its own count through StepListener. When the
     * pager destroys a page, the controller is told to drop that page too.
     */
    private final class StepsAdapter extends FragmentPagerAdapter {
        int stepCount = 5;

        public StepsAdapter(final FragmentManager manager) {
            super(manager);
        }

        @Override
        public final void destroyItem(final ViewGroup container, final int position, final Object object) {
            super.destroyItem(container, position, object);
            form.removePage(position);
        }

        @Override
        public final int getCount() {
            return stepCount;
        }

        /**
         * Each step is a new AddFormFragment for its position; only the page at getFirstStep is
         * marked first, and it allows swipe back only when swipeEnabled is true.
         */
        @Override
        public final Fragment getItem(int position) {
            String fragmentClassName = AddFormFragment.class.getName();
            final boolean firstStep = position == getFirstStep();
            boolean canSwipeBack = swipeEnabled && firstStep;
            return Fragment.instantiate(getActivity(), fragmentClassName, AddFormFragment.createArguments(position, firstStep, canSwipeBack, getBannedMessageRes()));
        }
    }

    /**
     * While pagingEnabled is false, both touch handlers return false, so drags never change the
     * page and only setCurrentItem does.
     */
    private final class LockableViewPager extends ViewPager {
        boolean pagingEnabled = true;

        public LockableViewPager(final Context context) {
            super(context);
        }

        @Override
        public final boolean onInterceptTouchEvent(final MotionEvent event) {
            return pagingEnabled && super.onInterceptTouchEvent(event);
        }

        @Override
        public final boolean onTouchEvent(final MotionEvent event) {
            return pagingEnabled && super.onTouchEvent(event);
        }
    }

    private final class FormSuccessListener implements FormController.AddDoneListener {
        @Override
        public final void onAddDone() {
            logFormSuccess();
        }
    }

    /**
     * Notifies the adapter only when the count really differs, which avoids needless rebuilds of
     * the pages.
     */
    protected final class StepListener implements FormController.CountListener {
        @Override
        public final void onCountChanged(final int count) {
            StepsAdapter adapter = (StepsAdapter) pager.getAdapter();
            if (adapter.stepCount != count) {
                adapter.stepCount = count;
                adapter.notifyDataSetChanged();
            }
        }
    }
}
