/*
 * Builds the advert card entirely in code and fills it from an AdvFull that is either passed in
 * the arguments or requested through the search repository. Arguments and saved state use the same
 * Bundle keys, so readArguments restores from either, and checkAuth uses the same path to switch
 * the card to another advert in place. A presenter looked up by a fixed tag is told the current
 * advert id, and its callbacks update the cached advert, the options menu and the floating phone
 * button. Menu items, dialogs and taps call the favourites and own-adverts repositories, or open
 * the map, photo and phone screens.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.api.params.RubricParams;
import ru.weltelor.android.realty.app.favorites.SaveRemarkCallable;
import ru.weltelor.android.realty.app.search.DetailsCallable;
import ru.weltelor.android.realty.app.search.SearchRepository;
import ru.weltelor.android.realty.helpers.PhoneChooserDialog;
import ru.weltelor.android.realty.model.objects.AdvFull;
import ru.weltelor.android.realty.model.objects.NamedId;
import ru.weltelor.android.realty.model.objects.Photos;
import ru.weltelor.android.realty.model.objects.PhoneItem;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.MapDetails;
import ru.weltelor.android.realty.ui.activities.PhotoList;
import ru.weltelor.android.realty.ui.contract.AdvertListView;
import ru.weltelor.android.realty.ui.contract.FabHolder;
import ru.weltelor.android.realty.ui.presenter.DeleteIdList;
import ru.weltelor.android.realty.ui.presenter.DetailsPresenter;
import ru.weltelor.android.realty.ui.presenter.HideIdList;
import ru.weltelor.android.realty.ui.presenter.ProlongIdList;
import ru.weltelor.android.realty.ui.presenter.RemoveFavoriteIdList;
import ru.weltelor.android.realty.ui.presenter.ShowIdList;
import ru.weltelor.android.realty.ui.views.ConfirmDialogBuilder;
import ru.weltelor.android.realty.ui.views.FloatingActionPanel;
import ru.weltelor.android.realty.ui.views.NoteView;
import ru.weltelor.android.realty.ui.views.PhotoImageView;
import ru.weltelor.android.realty.ui.views.StaticMapView;
import ru.weltelor.android.utils.library.view.EmptyView;

/**
 * The advert card: the whole content of DetailsActivity and the detail pane of the search results.
 * It is the view of DetailsPresenter, which routes the details, favourite and own-advert results
 * of this advert here. Standalone (in DetailsActivity) a removed advert closes the screen; in the
 * detail pane it clears the pane.
 */
public class AdvListFragment extends CommonSearchResultFragment.EmptyChildFragment implements DetailsPresenter.DetailsView {

    /**
     * Registry key for the presenter, so every card that asks with this tag gets the presenter
     * stored under it.
     */
    private static final String PRESENTER_TAG = "DetailsFragment";

    /**
     * Item ids for the menu built in onCreateOptionsMenu and handled in onOptionsItemSelected; all
     * items go into group 0, so the ids only need to be distinct from one another.
     */
    private static final int MENU_FAVORITE_ADD = 1;
    private static final int MENU_FAVORITE_REMOVE = 2;
    private static final int MENU_MAP = 3;
    private static final int MENU_HIDE = 4;
    private static final int MENU_SHOW = 5;
    private static final int MENU_PROLONG = 6;
    private static final int MENU_DELETE = 7;
    private static final int MENU_EDIT = 8;
    private static final int MENU_REMARK = 10;

    private DetailsPresenter presenter;

    /**
     * Id of the advert on display; showDetails ignores any AdvFull whose advId differs from it.
     */
    private long advId;
    private RubricParams rubricParams;
    private boolean standalone;
    /**
     * When true, showing an advert scrolls the card back to the top; saved state always stores
     * false, so a restored card keeps its scroll position.
     */
    private boolean scrollToTop;
    /**
     * Last loaded advert, or null until details arrive; menu building, the phone button and the
     * map all read it.
     */
    private AdvFull advert;

    private ScrollView scrollView;
    private LinearLayout photosLayout;
    private TextView titleView;
    private TextView priceView;
    private TextView addressView;
    private TextView detailsView;
    private TextView contactsView;
    private TextView phonesView;
    private TextView dateView;
    private NoteView noteView;
    private EmptyView emptyView;
    private StaticMapView mapView;

    /**
     * Key names here must match readArguments, which reads this Bundle back both from the
     * arguments and from saved state.
     */
    public static Bundle createArguments(long advId, RubricParams rubricParams, boolean standalone, boolean scrollToTop) {
        final Bundle args = new Bundle();
        args.putLong("advId", advId);
        if (rubricParams != null)
            args.putParcelable("RubricParams", rubricParams);
        args.putBoolean("standalone", standalone);
        args.putBoolean("scrollToTop", scrollToTop);
        return args;
    }

    /**
     * An advert already loaded is shown without a new request.
     */
    public static Bundle createArguments(AdvFull full, RubricParams rubricParams) {
        // An advert passed this way always opens in the pane form (not standalone) and scrolled to
        // the top; for example an AdvFull with advId 42 gives advId 42, standalone false,
        // scrollToTop true.
        final Bundle args = createArguments(full.advId, rubricParams, false, true);
        args.putParcelable("AdvFull", full);
        return args;
    }

    /**
     * Absent keys fall back to Bundle defaults: advId becomes 0, rubricParams and advert become
     * null, and both flags become false.
     */
    private void readArguments(Bundle args) {
        advId = args.getLong("advId");
        rubricParams = args.getParcelable("RubricParams");
        standalone = args.getBoolean("standalone", false);
        scrollToTop = args.getBoolean("scrollToTop", false);
        advert = args.getParcelable("AdvFull");
    }

    @Override
    protected final String getScreenName() {
        return "AdvListFragment";
    }

    /**
     * Shows another advert in this card.
     */
    @Override
    public final void checkAuth(Bundle args) {
        // The Bundle replaces all five fields at once, so a call without "AdvFull" also clears the
        // previous advert and forces a new request.
        readArguments(args);
        // The presenter learns the new id before any result is shown or requested.
        presenter.setAdvert(advId, rubricParams);
        if (advert != null)
            showDetails(advert);
        else
            loadDetails();
        // scrollView is null while the view does not exist, so the scroll step is skipped until
        // onCreateView has run.
        if (scrollToTop && scrollView != null)
            scrollView.scrollTo(0, 0);
    }

    /**
     * Nothing comes back from this call; the card only changes when showDetails later receives an
     * AdvFull with the current advId.
     */
    private void loadDetails() {
        final SearchRepository repository = App.getSearchRepository();
        repository.detailsCache.execute(new DetailsCallable(repository, rubricParams, advId));
    }

    /**
     * The card is gone: DetailsActivity closes, the detail pane is cleared.
     */
    private void close() {
        // standalone is checked first; when the card is not standalone and parent is null, nothing
        // happens.
        if (standalone) {
            getActivity().finish();
        } else if (parent != null) {
            parent.showShortAdvertAt(null, rubricParams, 0);
        }
    }

    /**
     * Every text row is appended in call order, which fixes the vertical order of the card as
     * built in onCreateView.
     */
    private TextView addText(LinearLayout layout, int style) {
        final TextView view = new TextView(getActivity());
        view.setTextAppearance(getActivity(), style);
        layout.addView(view);
        return view;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a missing field hides its row instead of
     * leaving a blank gap.
     */
    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Code and number are joined with no separator, so code "12" and number "345" give "12345";
     * with no advert or no phones the list is empty.
     */
    private ArrayList<String> getPhoneNumbers() {
        final ArrayList<String> numbers = new ArrayList<>();
        if (advert != null && advert.phones != null) {
            for (PhoneItem phone : advert.phones) {
                numbers.add(phone.code + phone.number);
            }
        }
        return numbers;
    }

    /**
     * One line per phone, with the extra text after a comma when present; advert must already be
     * set, because it is dereferenced without a null check.
     */
    private String formatPhones() {
        final ArrayList<String> lines = new ArrayList<>();
        if (advert.phones != null) {
            for (PhoneItem phone : advert.phones) {
                lines.add(getString(R.string.phone_format_main, phone.code, phone.number)
                        + (TextUtils.isEmpty(phone.extra) ? "" : ", " + phone.extra));
            }
        }
        return TextUtils.join("\n", lines);
    }

    /**
     * The numbers to choose from, for the dialer or for a message.
     */
    private void choosePhone(PhoneChooserDialog.PhoneAction action) {
        // The list passed is rebuilt from the current advert on every call, so a newly loaded
        // advert is reflected at once.
        new PhoneChooserDialog(getActivity(), action).showPhoneChooser(getPhoneNumbers());
    }

    /**
     * A coordinate of exactly zero on either axis counts as no location, which hides the map row
     * and the map menu item.
     */
    private boolean hasLocation() {
        return advert != null && advert.mapX != 0 && advert.mapY != 0;
    }

    /**
     * GeoPoint takes latitude first, which is why mapY comes before mapX.
     */
    private GeoPoint getLocation() {
        // MapX is the longitude and MapY the latitude.
        return new GeoPoint(advert.mapY, advert.mapX);
    }

    private void openMap() {
        final Intent intent = new Intent(getActivity(), MapDetails.class);
        intent.putExtras(MapDetails.createArguments(getLocation(), advert.title));
        startActivity(intent);
    }

    /**
     * Opens the photos at the one tapped.
     */
    private void openPhotos(int position) {
        // The photos are copied into an ArrayList because the intent extra needs that type; "ord"
        // is the zero-based index of the tapped thumbnail.
        final Intent intent = new Intent(getActivity(), PhotoList.class);
        intent.putParcelableArrayListExtra("photos", new ArrayList<Photos>(advert.photos));
        intent.putExtra("title", advert.title);
        intent.putExtra("ord", position);
        startActivity(intent);
    }

    /**
     * Asks for the remark of this favourite and saves it.
     */
    private void showRemarkDialog() {
        // The field starts with the current remark, so an edit begins from the saved text.
        final EditText input = new EditText(getActivity());
        input.setText(advert.favRemark);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.favorites_remark)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding whitespace is trimmed, so a remark of only spaces is saved
                        // as "".
                        saveRemark(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void saveRemark(String remark) {
        // The local advert and the note are updated before the save is sent, so the card shows the
        // new remark at once.
        advert.favRemark = remark;
        showNote();
        // The NamedId carries the advert id, the "DetailsPresenter" tag and the remark, the same
        // tag that removeFavorites receives in onOptionsItemSelected.
        App.getFavoritesRepository().favFlagCache.execute(
                new SaveRemarkCallable(App.getFavoritesRepository(), rubricParams, advId, remark),
                new NamedId(advId, "DetailsPresenter", remark));
    }

    /**
     * The note is shown only for a favourite with a non-empty remark; in every other case it is
     * hidden.
     */
    private void showNote() {
        noteView.setText(advert.favRemark);
        noteView.setVisibility(advert.favorite && !TextUtils.isEmpty(advert.favRemark) ? View.VISIBLE : View.GONE);
    }

    private void showPhotos(final ArrayList<Photos> photos) {
        // Old thumbnails are removed first, so showing another advert does not append to the
        // previous one's photos.
        photosLayout.removeAllViews();
        // 4 dp converted to pixels and truncated by the cast, for example 6 px at density 1.5.
        final int margin = (int) (4 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < photos.size(); i++) {
            // Each listener captures its own copy of the index, so a tap opens the photo list at
            // that thumbnail.
            final int position = i;
            final PhotoImageView photoView = new PhotoImageView(getActivity());
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = margin;
            photoView.setLayoutParams(params);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPhotos(position);
                }
            });
            photoView.setPhoto(photos.get(i).small);
            photosLayout.addView(photoView);
        }
    }

    private void updateFab() {
        // Only a host activity that implements FabHolder has a phone button; in any other activity
        // nothing changes.
        if (!(getActivity() instanceof FabHolder))
            return;
        final FloatingActionButton fab = ((FabHolder) getActivity()).getFab();
        if (fab == null)
            return;
        final FloatingActionPanel panel = ((FabHolder) getActivity()).getFabPanel();
        final ArrayList<String> numbers = getPhoneNumbers();
        // An advert without phones hides the button and the panel, so no empty chooser can be
        // opened.
        if (numbers.isEmpty()) {
            fab.setVisibility(View.GONE);
            if (panel != null)
                panel.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
            fab.setImageResource(R.drawable.fab_phone);
            // The call and message actions are wired only when the panel has exactly two buttons;
            // any other panel is left as it is.
            if (panel != null && panel.buttonCount == 2) {
                // The panel's buttons: call, then message.
                ((FloatingActionButton) panel.getChildAt(0)).setImageResource(R.drawable.fab_call);
                ((FloatingActionButton) panel.getChildAt(1)).setImageResource(R.drawable.fab_sms);
                panel.buttonListeners[0] = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The panel is hidden before the chooser opens, so it is not left open
                        // behind the dialog.
                        panel.setVisibility(View.GONE);
                        choosePhone(new PhoneChooserDialog.DialPhoneAction());
                    }
                };
                panel.buttonListeners[1] = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        panel.setVisibility(View.GONE);
                        choosePhone(new PhoneChooserDialog.SmsPhoneAction());
                    }
                };
            }
            // Replacing the listener on every showDetails keeps it tied to the advert now shown;
            // with a two-button panel a tap toggles the panel, otherwise it dials directly.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (panel != null && panel.buttonCount == 2)
                        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    else
                        choosePhone(new PhoneChooserDialog.DialPhoneAction());
                }
            });
        }
    }

    /**
     * Asks for the prolong period; the choice is sent as a 1-based position.
     */
    private void showProlongDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.my_prolong_dialog_title)
                .setSingleChoiceItems(getResources().getStringArray(R.array.prolong_titles), -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // The dialog reports a zero-based item index; adding one passes a one-based position, as
                                // text, to the fragment.
                                prolong(String.valueOf(which + 1));
                                // The dialog closes after the first choice, so each open sends one
                                // prolong request.
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    private void prolong(String period) {
        // The period text goes to the repository unchanged, for example "3" for the third item;
        // the outcome is given to a ProlongIdList built on the presenter.
        App.getMyAdsRepository().prolongAds(rubricParams, new ProlongIdList(presenter), period);
    }

    private void showDeleteDialog() {
        final ConfirmDialogBuilder builder = new ConfirmDialogBuilder(getActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Any button of this dialog triggers the same fragment callback; the button identifier is
                        // ignored.
                        delete();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative listener only closes the dialog; nothing is sent.
                        dialog.dismiss();
                    }
                });
        builder.setMessage(R.string.conf_dialog_message_ads);
        builder.create().show();
    }

    private void delete() {
        // Like prolong, the outcome is given to an id list object built on the presenter.
        App.getMyAdsRepository().deleteAds(rubricParams, new DeleteIdList(presenter));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, because checkAuth may have switched the
        // card to a different advert than the one it was created with.
        readArguments(savedInstanceState != null ? savedInstanceState : getArguments());
        // The presenter is told the advert id here, before onViewCreated attaches this view and
        // loads details.
        presenter = App.getPresenterRegistry().getPresenter(PRESENTER_TAG, DetailsPresenter.getFactory());
        presenter.setAdvert(advId, rubricParams);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scrollView = new ScrollView(getActivity());
        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp of padding converted to pixels, for example 32 px at density 2.0.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        scrollView.addView(layout);

        // The empty view stays hidden until onItemRemoved shows a message in it.
        emptyView = new EmptyView(getActivity());
        emptyView.setVisibility(View.GONE);
        layout.addView(emptyView);
        final HorizontalScrollView photosScroll = new HorizontalScrollView(getActivity());
        photosLayout = new LinearLayout(getActivity());
        photosScroll.addView(photosLayout);
        layout.addView(photosScroll);
        titleView = addText(layout, android.R.style.TextAppearance_Large);
        priceView = addText(layout, android.R.style.TextAppearance_Medium);
        addressView = addText(layout, android.R.style.TextAppearance_Medium);
        detailsView = addText(layout, android.R.style.TextAppearance_Small);
        contactsView = addText(layout, android.R.style.TextAppearance_Small);
        phonesView = addText(layout, android.R.style.TextAppearance_Medium);
        // Tapping the phone lines opens the same dial chooser as the floating button.
        phonesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhone(new PhoneChooserDialog.DialPhoneAction());
            }
        });
        dateView = addText(layout, android.R.style.TextAppearance_Small);
        noteView = new NoteView(getActivity());
        noteView.setVisibility(View.GONE);
        noteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemarkDialog();
            }
        });
        layout.addView(noteView);
        // The map row is hidden or shown by showDetails according to hasLocation.
        mapView = new StaticMapView(getActivity(), null);
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });
        layout.addView(mapView);
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view is attached before details are shown or requested.
        presenter.attachView(this);
        // An advert already read from the arguments or saved state is shown without a new request;
        // otherwise one is sent.
        if (advert != null)
            showDetails(advert);
        else
            loadDetails();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter stops calling this fragment while it has no views; scrollView is nulled so
        // that checkAuth skips scrolling.
        presenter.view = null;
        scrollView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // scrollToTop is saved as false, so after recreation the card does not jump to the top.
        outState.putAll(createArguments(advId, rubricParams, standalone, false));
        // The loaded advert is saved too, so onViewCreated can show it without another request.
        if (advert != null)
            outState.putParcelable("AdvFull", advert);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu stays empty until an advert is loaded; each supportInvalidateOptionsMenu call
        // rebuilds it from the advert's current flags.
        if (advert != null) {
            if (advert.mine) {
                // One item toggles visibility: visible 1 adds Hide, visible 0 adds Show.
                menu.add(0, advert.visible != 0 ? MENU_HIDE : MENU_SHOW, 0, advert.visible != 0 ? R.string.ab_my_hide : R.string.ab_my_show);
                menu.add(0, MENU_PROLONG, 0, R.string.ab_my_prolong);
                menu.add(0, MENU_DELETE, 0, R.string.ab_my_remove);
                // Edit is offered only when the activity implements AdvertListView, which is the
                // cast that MENU_EDIT depends on.
                if (getActivity() instanceof AdvertListView)
                    menu.add(0, MENU_EDIT, 0, R.string.ab_my_edit);
            } else if (advert.favorite) {
                menu.add(0, MENU_FAVORITE_REMOVE, 0, R.string.favorites_remove);
                menu.add(0, MENU_REMARK, 0, R.string.favorites_remark);
            } else {
                menu.add(0, MENU_FAVORITE_ADD, 0, R.string.favorites_add);
            }
            // The map item is added in all three cases whenever the advert has coordinates.
            if (hasLocation())
                menu.add(0, MENU_MAP, 0, R.string.ab_map);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FAVORITE_ADD:
                // Favourites belong to an account: a guest is sent to the login screen.
                if (App.isAuthorized())
                    App.getFavoritesRepository().addFavorite(rubricParams, advId);
                else
                    errorHandler.hide();
                return true;
            case MENU_FAVORITE_REMOVE:
                App.getFavoritesRepository().removeFavorites(rubricParams, new RemoveFavoriteIdList(presenter), "DetailsPresenter");
                return true;
            case MENU_MAP:
                openMap();
                return true;
            case MENU_REMARK:
                showRemarkDialog();
                return true;
            case MENU_HIDE:
                App.getMyAdsRepository().hideAds(rubricParams, new HideIdList(presenter));
                return true;
            case MENU_SHOW:
                App.getMyAdsRepository().showAds(rubricParams, new ShowIdList(presenter));
                return true;
            case MENU_PROLONG:
                showProlongDialog();
                return true;
            case MENU_DELETE:
                showDeleteDialog();
                return true;
            case MENU_EDIT:
                ((AdvertListView) getActivity()).showAdvert(advert, rubricParams);
                return true;
        }
        // Items with other ids go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showDetails(AdvFull advFull) {
        // The presenter is looked up by a shared tag, so a result for another advert may arrive
        // here; it is dropped.
        if (advFull.advId != advId)
            return;
        // The advert is stored before the view check, so a result that arrives before onCreateView
        // is kept and then displayed by onViewCreated.
        advert = advFull;
        if (titleView == null)
            return;

        emptyView.setVisibility(View.GONE);
        // A null photo list becomes an empty one, which clears the thumbnail row.
        showPhotos(advFull.photos == null ? new ArrayList<Photos>() : new ArrayList<Photos>(advFull.photos));
        setText(titleView, advFull.title);
        // The common value with its suffix is preferred, for example "1200" and "/m" give "1200
        // /m"; when that value is empty the title price is used.
        setText(priceView, TextUtils.isEmpty(advFull.priceCommonValue) ? advFull.priceForTitle
                : advFull.priceCommonValue + " " + advFull.priceCommonSuffix);
        // address2 is the address code; address the line to show.
        setText(addressView, advFull.address);
        setText(detailsView, advFull.details);
        setText(contactsView, advFull.contacts);
        setText(phonesView, formatPhones());
        // A null update date hides the date row through setText.
        setText(dateView, advFull.dateUpdate == null ? "" : App.getAdvFormatter().formatRelativeDate(advFull.dateUpdate));
        showNote();
        mapView.setVisibility(hasLocation() ? View.VISIBLE : View.GONE);
        if (hasLocation())
            mapView.setGeoPoint(getLocation());

        // The phone button and the menu depend on the new advert, so both are refreshed after the
        // fields are filled.
        updateFab();
        getActivity().supportInvalidateOptionsMenu();
        if (scrollToTop)
            scrollView.scrollTo(0, 0);
    }

    @Override
    public void onItemRemoved(long itemId) {
        // Without a view, the error is only reported through navigationController.
        if (emptyView == null) {
            navigationController.showError(itemId, getString(R.string.error_adv_load_failed));
            return;
        }
        final String message = getString(R.string.error_adv_load_failed);
        // Otherwise the same message is shown in the card's empty view, which is made visible.
        emptyView.showEmpty(message);
        emptyView.setVisibility(View.VISIBLE);
        navigationController.showErrorIn(itemId, emptyView, message);
    }

    @Override
    public void onDataChanged() {
        // A change in the data reloads the current advert instead of editing the fields in place.
        loadDetails();
    }

    @Override
    public void onRefresh() {
        loadDetails();
    }

    @Override
    public void showFavoriteError(long errorCode) {
        // This error carries no stack text, so "" is passed.
        navigationController.showError(errorCode, "");
    }

    @Override
    public void showVisibilityError(long errorCode, String stack) {
        navigationController.showError(errorCode, stack);
    }

    @Override
    public void showSimilar() {
    }

    @Override
    public void showOwner() {
    }

    @Override
    public void showDeleteError(long errorCode, String stack) {
        navigationController.showError(errorCode, stack);
    }

    @Override
    public void setFavorite(boolean enabled) {
        // With no advert loaded, the flag has nothing to update and the call does nothing.
        if (advert != null) {
            advert.favorite = enabled;
            // A change clears the remark.
            advert.favRemark = "";
            // noteView is null before onCreateView, so only the stored advert changes then.
            if (noteView != null)
                showNote();
            // The menu is rebuilt so the favourite items match the new flag.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void showRemarkError(long errorCode) {
        navigationController.showError(errorCode, "");
    }

    @Override
    public void showProlongError(long errorCode, String stack) {
        navigationController.showError(errorCode, stack);
    }

    @Override
    public void setAdvertVisible(boolean visible) {
        if (advert != null) {
            // The boolean is stored as 1 or 0, the form that onCreateOptionsMenu tests with
            // visible != 0.
            advert.visible = visible ? 1 : 0;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onAdvertRemoved() {
        // A removal reloads the advert, while a deletion closes the card.
        loadDetails();
    }

    @Override
    public void onAdvertDeleted() {
        close();
    }

    @Override
    public void onAdvertProlonged() {
        // After prolonging, the advert is reloaded so the card shows the data it now has.
        loadDetails();
    }
}
