/*
 * Drives one page of a multi-page advert form. It attaches the shared FormController to its list
 * for its page number and adds a Continue footer that validates the page before calling the parent
 * PagerController. When showInfo is set, it shows the form only after the user's profile and
 * posting stats allow it. Each start runs onLoadMore, which loads the profile, then the stats, or
 * shows the form at once. Results reach update() from repository holders observed just before each
 * load. updateInfo turns the stats and the current rubric value into a green or red message with
 * Continue or My Ads actions.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.BaseParams;
import ru.weltelor.android.realty.app.RequestManager;
import ru.weltelor.android.realty.app.TimedResult;
import ru.weltelor.android.realty.app.myads.MyAdsRepository;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.model.form.FormController;
import ru.weltelor.android.realty.model.form.FormController2;
import ru.weltelor.android.realty.model.objects.Advert;
import ru.weltelor.android.realty.model.objects.StatsSummary;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.contract.PanelView;
import ru.weltelor.android.realty.ui.contract.RubricView;
import ru.weltelor.android.utils.library.IdUtils;
import ru.weltelor.android.utils.library.view.EmptyView;

public class AddFormFragment extends BaseFragment
        implements Observer, FormController.LoadingListener, FormController.ValueListener, PanelView.PanelListener {

    private View.OnClickListener retryClickListener;
    private View.OnClickListener loginClickListener;

    /**
     * Last stats loaded in update(); null until then, which updateInfo treats as the signed-out
     * case and answers with the auth message.
     */
    private StatsSummary myStat;

    protected LinearLayout infoContainer;
    protected TextView infoText;
    protected Button myAdsButton;
    protected View footerView;
    protected ListView listView;
    protected EmptyView emptyView;

    private String errorButtonText;

    protected FormController2 dataSource;
    protected FormController formController;
    protected PagerController pagerController;
    /**
     * Current rubric value from the form; it starts empty, so the first non-empty value counts as
     * a change and refreshes the info.
     */
    private String rubricId = "";
    protected RubricView myController;

    protected int page;
    protected boolean firstPage;
    protected boolean showInfo;
    /**
     * Profile from the details load; null until it succeeds, and onLoadMore uses that to decide
     * whether to load it or move on to the stats.
     */
    private Advert profile;
    /**
     * String resource shown when the profile's floor is 1; it defaults to R.string.add_banned when
     * the argument is absent.
     */
    protected int bannedResId;

    public AddFormFragment() {
    }

    /**
     * Builds the arguments that onCreate reads back by the same keys; a fragment without arguments
     * keeps its field defaults.
     */
    public static Bundle createArguments(int page, boolean firstPage, boolean showInfo, int bannedResId) {
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putBoolean("firstPage", firstPage);
        args.putBoolean("showInfo", showInfo);
        args.putInt("bannedResId", bannedResId);
        return args;
    }

    @Override
    protected final String getScreenName() {
        return "AddFormFragment";
    }

    @Override
    public final void onValueChanged(String value) {
        // Only a real change of rubric triggers work, so repeated notifications of the same value
        // leave the info panel alone.
        if (!rubricId.equals(value)) {
            rubricId = value;

            if (showInfo) {
                updateInfo(myStat);
            }
        }
    }

    @Override
    public final void onLoadingChanged(boolean ready) {
        // A ready form maps to VISIBLE, loading or failed to GONE; compared with the current
        // visibility so repeated calls do nothing.
        int newVisibility = ready ? View.VISIBLE : View.GONE;

        // Becoming ready redraws the panel from myStat, which may show or hide it; losing
        // readiness only hides it.
        if (showInfo && infoContainer.getVisibility() != newVisibility) {
            if (ready) {
                updateInfo(myStat);
            } else {
                infoContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onHidden() {
        // Reloads the profile after the panel closes, then removes this fragment as panel listener
        // so later panel events no longer reach it.
        loadProfile();
        errorHandler.removePanelListener(this);
    }

    @Override
    protected final void logScreenOnce() {
    }

    private String getAdsCountText(long count) {
        // getQuantityString takes an int quantity, so the clamped count chooses the plural form
        // while the full long is passed as the format argument.
        return getResources()
                .getQuantityString(R.plurals.numberOfAds, IdUtils.clampToInt(count), count);
    }

    private void updateInfo(StatsSummary stat) {
        String messageText;

        // Null stats mean nothing was loaded for the user: ask them to sign in but still offer
        // Continue.
        if (stat == null) {
            infoContainer.setVisibility(View.VISIBLE);
            infoText.setText(getString(R.string.add_form_auth_message));
            showContinueButton();
        } else if (!stat.rubricStats.containsKey(rubricId)) {
            infoContainer.setVisibility(View.GONE);
            showContinueButton();
        } else {
            // floor (minId) is the limit and cur (total) the ads already placed; floor 10 with cur
            // 7 gives remain 3, and cur 12 gives -2.
            final long floor = stat.minId;
            long cur = stat.total;
            boolean hasRubricInfo = stat.counts.containsKey(rubricId);
            boolean aboveRubricLimit = cur >= floor;

            // Below the total limit a rubric with its own count shows that count
            long remain;
            // With a rubric count of 2 and cur 7 under floor 10, remain is 2, not 3; once cur
            // reaches floor, the rubric count is ignored.
            if (hasRubricInfo && !aboveRubricLimit) {
                remain = stat.counts.get(rubricId);
            } else {
                remain = floor - cur;
            }

            infoContainer.setVisibility(View.VISIBLE);
            int textColor;

            // Any remaining allowance shows green with Continue; the rubric wording is used
            // whenever the rubric has a count, even if the total limit decided remain.
            if (remain > 0) {
                messageText = hasRubricInfo
                        ? getString(R.string.add_info_rubric_positive, cur, floor, getAdsCountText(remain))
                        : getString(R.string.add_info_positive, cur, floor, getAdsCountText(remain));
                textColor = ContextCompat.getColor(getContext(), R.color.basic_green);
                showContinueButton();
            } else {
                // The rubric-specific refusal applies only when the rubric count ran out under the
                // total limit; otherwise the message quotes cur and floor.
                messageText = hasRubricInfo && !aboveRubricLimit
                        ? getString(R.string.add_info_rubric_negative)
                        : getString(R.string.add_info_negative, cur, floor);
                textColor = ContextCompat.getColor(getContext(), R.color.basic_red);

                // The footer is reused only if the list has at least one real row besides headers
                // and footers. Its button then becomes My Ads and the standalone button hides;
                // otherwise the standalone My Ads button shows.
                boolean hasFooter =
                        footerView != null
                                && listView.getAdapter() != null
                                && listView.getAdapter().getCount()
                                > listView.getHeaderViewsCount() + listView.getFooterViewsCount();

                if (hasFooter) {
                    Button button = (Button) footerView.findViewById(R.id.control_action_button);
                    button.setText(R.string.title_my_ads);
                    button.setOnClickListener(new MyAdsClickListener());
                    myAdsButton.setVisibility(View.GONE);
                } else {
                    myAdsButton.setVisibility(View.VISIBLE);
                }
            }

            infoText.setText(messageText);
            // The chosen colour is applied as the text view's background, not its text colour.
            infoText.setBackgroundColor(textColor);
        }
    }

    private void onLoadMore() {
        // With showInfo, the form shows only after the profile and stats steps pass; without it,
        // the form attaches at once.
        if (showInfo) {
            if (App.isAuthorized()) {
                // The profile loads first; once it is loaded, stats follow unless its floor is 1,
                // in which case update() has already shown the banned state and nothing reloads.
                if (profile == null) {
                    loadProfile();
                } else if (profile.floor != 1) {
                    loadMyStat();
                }
            } else {
                // Signed-out users still see the form when the dictionary store is loaded;
                // otherwise they get an error with a login action.
                if (App.getDictionaryStore().loaded) {
                    setContentVisible(true);
                } else {
                    emptyView.showEmptyWithAction(getString(R.string.add_form_auth_error), getString(R.string.not_logged_button), loginClickListener);
                }
            }
        } else {
            setContentVisible(true);
        }
    }

    private void setContentVisible(boolean isVisible) {
        if (isVisible) {
            // Showing content hands the list view to the controller for this page. Hiding pins the
            // info panel to the top and hides both the list and the empty view, so only the
            // message remains.
            formController.attachListView(listView, page);
        } else {
            @SuppressWarnings("ConstantConditions")
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) infoContainer.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void loadProfile() {
        // Offline, the empty view shows a connection error whose retry runs onLoadMore again.
        if (!App.getConnectionMonitor().checkOnline(false)) {
            showConnectionError();
        } else {
            final BaseParams params = new BaseParams();
            params.regId = "74";
            params.token = App.getAuthManager().storage.loadAuth().token;
            // The observer is added before the load starts so the result reaches update();
            // onDestroy removes it.
            App.getMyAdsRepository().detailsLoader.holder.addObserver(this);
            App.getMyAdsRepository().loadProfile(params);
        }
    }

    private void loadMyStat() {
        if (!App.getConnectionMonitor().checkOnline(false)) {
            showConnectionError();
        } else {
            final BaseParams params = new BaseParams();
            params.regId = "74";
            params.token = App.getAuthManager().storage.loadAuth().token;
            // As with the profile, observe before loading so update() receives the stats result.
            App.getMyAdsRepository().statsLoader.holder.addObserver(this);
            App.getMyAdsRepository().loadStats(params);
        }
    }

    private void showConnectionError() {
        emptyView.showEmptyWithAction(getString(R.string.error_connection), errorButtonText, retryClickListener);
    }

    private void showContinueButton() {
        // Restores the footer button to Continue, undoing the My Ads switch made by updateInfo,
        // and hides the standalone My Ads button.
        Button button = (Button) footerView.findViewById(R.id.control_action_button);
        button.setText(R.string.form_continue);
        button.setOnClickListener(new ContinueClickListener());
        myAdsButton.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Controllers are taken here so that onCreate, which runs after onAttach, can register
        // listeners on formController.
        dataSource = App.getFormsStore();
        Fragment parentFragment = getParentFragment();

        try {
            // The parent fragment must implement both FormControllerProvider and PagerController;
            // a failed cast is rethrown with a message naming the parent.
            FormControllerProvider provider = (FormControllerProvider) parentFragment;
            formController = provider.getFormController();
            pagerController = (PagerController) parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentFragment.toString() + "must implement IPagerController and IFormControllerProvider");
        }

        FragmentActivity activity = getActivity();

        try {
            myController = (RubricView) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IMyController");
        }

        // Flag 1 marks a completed attach; onDetach clears the pager and rubric references only
        // when it is set.
        this.addFlag(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing keys fall back to page 0, false flags and the add_banned text.
        if (getArguments() != null) {
            page = getArguments().getInt("page", 0);
            firstPage = getArguments().getBoolean("firstPage", false);
            showInfo = getArguments().getBoolean("showInfo", false);
            bannedResId = getArguments().getInt("bannedResId", R.string.add_banned);
        }

        errorButtonText = getString(R.string.error_button);

        loginClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // On a large screen the login action registers this fragment as panel listener, so
                // onHidden later reloads the profile; otherwise it hides the error handler.
                if (largeScreen) {
                    errorHandler.setPanelListener(AddFormFragment.this);
                } else {
                    errorHandler.hide();
                }
            }
        };

        retryClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                onLoadMore();
            }
        };

        // Only a first-page fragment registers itself for rubric value and loading changes.
        if (firstPage) {
            formController.setValueListener(this);
            formController.setLoadingListener(this);
        }

        this.addFlag(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.common_form, container, false);
        listView = (ListView) v.findViewById(android.R.id.list);
        emptyView = (EmptyView) v.findViewById(R.id.empty);
        infoContainer = (LinearLayout) v.findViewById(R.id.info_container);
        infoText = (TextView) v.findViewById(R.id.info_text);
        myAdsButton = (Button) v.findViewById(R.id.info_my_ads);
        // The list starts empty, so the empty view set on it shows the loading state until the
        // controller fills the list.
        emptyView.showLoading("");
        listView.setEmptyView(emptyView);
        Drawable base = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.basic_light_gray));
        listView.setDivider(base);
        listView.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.divider_height));

        View continueButton = inflater.inflate(R.layout.field_action_button, listView, false);
        // Below API 19 the footer gets an explicit Continue background drawable.
        if (Build.VERSION.SDK_INT < 19) {
            continueButton.setBackgroundResource(R.drawable.form_continue);
        }

        Button button = (Button) continueButton.findViewById(R.id.control_action_button);
        button.setText(R.string.form_continue);
        button.setOnClickListener(new ContinueClickListener());
        // footerView is kept even when it is not added to the list, since updateInfo and
        // showContinueButton look up its button.
        footerView = continueButton;

        // The Continue footer is added only where the pager allows it (every page but the last).
        if (pagerController.isPageVisible(page)) {
            listView.addFooterView(footerView);
        }

        if (showInfo) {
            myAdsButton.setOnClickListener(new MyAdsClickListener());
        }

        // Flag 4 marks a created view; update() ignores results until it is set.
        addFlag(4);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleanup runs only if onCreate completed: the controller is released and both repository
        // holders stop notifying this fragment.
        if (hasFlag(2)) {
            formController.release();
            errorHandler.removePanelListener(this);
            App.getMyAdsRepository().statsLoader.holder.deleteObserver(this);
            App.getMyAdsRepository().detailsLoader.holder.deleteObserver(this);
            this.toggleFlag(2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (hasFlag(4)) {
            // Clearing the view flag makes update() ignore results that arrive after the view is
            // gone.
            this.toggleFlag(4);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (hasFlag(1)) {
            pagerController = null;
            myController = null;

            this.toggleFlag(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (hasFlag(32)) {
            this.toggleFlag(32);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // formController is null only if onAttach has not assigned it; each resume revalidates the
        // form.
        if (formController != null) {
            formController.validatePage();
        }

        this.addFlag(32);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start reruns the loading chain, so returning to the screen refreshes the profile
        // and stats.
        onLoadMore();

        this.addFlag(16);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (hasFlag(16)) {
            // Pending stats and details loads are cancelled on stop when showInfo started them.
            if (showInfo) {
                App.getMyAdsRepository().statsLoader.cancelAll();
                App.getMyAdsRepository().detailsLoader.cancelAll();
            }

            this.toggleFlag(16);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Results are applied only while the view exists, because every branch touches views.
        if (hasFlag(4)) {
            FlurryLogger.logDataUpdate("AddFormFragment", (RequestManager.ResultHolder) observable);

            if (observable instanceof MyAdsRepository.DetailsTask) {
                TimedResult result = ((MyAdsRepository.DetailsTask) observable).result;

                if (result.errorCode == 0) {
                    profile = (Advert) result.result;

                    // A profile floor of 1 shows the banned message in red with My Ads and hides
                    // the form; otherwise showInfo moves on to the stats.
                    if (profile.floor == 1) {
                        setContentVisible(false);
                        myAdsButton.setOnClickListener(new MyAdsClickListener());
                        infoContainer.setVisibility(View.VISIBLE);
                        infoText.setText(bannedResId);
                        infoText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.basic_red));
                        myAdsButton.setVisibility(View.VISIBLE);
                    } else if (showInfo) {
                        loadMyStat();
                    } else {
                        setContentVisible(true);
                    }
                } else {
                    String error = getString(R.string.error_load_profile);

                    // Errors show a retry on the empty view and pass the code to
                    // navigationController.showErrorIn for that same view.
                    emptyView.showEmptyWithAction(error, errorButtonText, retryClickListener);
                    navigationController.showErrorIn(result.errorCode, emptyView, error);
                }
            } else if (observable instanceof MyAdsRepository.StatsTask) {
                TimedResult result = ((MyAdsRepository.StatsTask) observable).result;

                if (result.errorCode == 0) {
                    myStat = (StatsSummary) result.result;
                    // The form shows only while allowance remains: minId 10 with total 9 gives 1
                    // and shows it, while total 10 gives 0 and leaves only the info panel.
                    setContentVisible(myStat.minId - myStat.total > 0);
                    updateInfo(myStat);
                } else {
                    String error = getString(R.string.error_load_my_stat);

                    emptyView.showEmptyWithAction(error, errorButtonText, retryClickListener);
                    navigationController.showErrorIn(result.errorCode, emptyView, error);
                }
            }
        }
    }

    private final class MyAdsClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // myController is null after onDetach, so clicks then do nothing.
            if (myController != null) {
                myController.refresh();
            }
        }
    }

    private final class ContinueClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Both the page check and the invalid-field check must pass; on failure the controller
            // is put in loading state and a toast reports the important fields.
            if (formController.validatePage(page) && !formController.hasInvalidFields(page)) {
                pagerController.onContinue();
            } else {
                formController.setLoadingState(true);
                Toast.makeText(getActivity(), R.string.error_important_fields, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Implemented by the parent fragment, which hands every page the same FormController.
     */
    public interface FormControllerProvider {
        FormController getFormController();
    }

    /**
     * Implemented by the parent fragment: onContinue is called when a page validates, and
     * isPageVisible decides whether this page gets the Continue footer.
     */
    public interface PagerController {
        void onContinue();

        boolean isPageVisible(int page);
    }
}
