/*
 * Runs a feedback form with name, email, phone, description and a gallery of photos, uploading
 * each photo in the background through a TransferObserver and sending the finished form through
 * MccManager. A picked file becomes a PhotoItem in the gallery. Its upload starts once its bitmap
 * is loaded and the gallery holds it. Its result lands in photoInfos, and execute later sends the
 * upload keys in gallery order. Removing an uploaded photo queues a server removal and parks the
 * item in removedPhotos until the result callback settles it. Form values, including the gallery
 * as JSON, are saved to the forms store in onStop and rebound in onStart. The send action appears
 * only once the terms of use have been loaded, and observer results are handled only between
 * onStart and onStop.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.helpers.TransferObserver;
import ru.weltelor.android.realty.model.objects.ParamInfo;
import ru.weltelor.android.realty.model.objects.StoredFile;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.contract.PanelView;
import ru.weltelor.android.realty.ui.contract.ProgressHost;
import ru.weltelor.android.realty.ui.views.PhonesView;
import ru.weltelor.android.utils.library.AnalyticsUtils;
import ru.weltelor.android.utils.library.KeyboardUtils;
import ru.weltelor.android.utils.library.ViewAnimator;
import ru.weltelor.android.utils.library.filepick.FilePicker;
import ru.weltelor.android.utils.library.filepick.PathListener;
import ru.weltelor.android.utils.library.filepick.UriListener;
import ru.weltelor.android.utils.library.forms.FormBinder;
import ru.weltelor.android.utils.library.forms.FormDataObject;
import ru.weltelor.android.utils.library.forms.FormField;
import ru.weltelor.android.utils.library.forms.ProfileFormBinder;
import ru.weltelor.android.utils.library.forms.TextViewFormField;
import ru.weltelor.android.utils.library.image.loader.LoadRequest;
import ru.weltelor.android.utils.library.mcc.DeviceInfo;
import ru.weltelor.android.utils.library.mcc.api.feedback.Feedback;
import ru.weltelor.android.utils.library.mcc.api.file.FileInfo;
import ru.weltelor.android.utils.library.mcc.client.MccManager;
import ru.weltelor.android.utils.library.mcc.view.FeedbackView;
import ru.weltelor.android.utils.library.view.EmptyView;
import ru.weltelor.android.utils.library.view.gallery.AddingGalleryItem;
import ru.weltelor.android.utils.library.view.gallery.GalleryItem;
import ru.weltelor.android.utils.library.view.gallery.GalleryOverlayItem;
import ru.weltelor.android.utils.library.view.gallery.LinearGalleryAddingItemView;
import ru.weltelor.android.utils.library.view.gallery.LinearGalleryView;

/*
 *  Фрагмент формы обратной связи с прикреплением фотографий.
 */
public class FeedbackFragment extends BaseFragment implements Observer,
        PanelView.PanelListener, ProgressHost, UriListener,
        PathListener, FeedbackView.PostFeedbackExecutor, FeedbackView.GalleryValidator {

    /**
     * Decoded thumbnails keyed by file path, filled by ImageLoadListener.onLoadSuccess; a path is
     * present here only after its image loaded, which both upload starters check.
     */
    private Map<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * Photos currently in the gallery, keyed by path in insertion order; that order becomes
     * uploaderSorting in execute. GalleryChangeListener.onItemsChanged replaces the whole map with
     * a new one.
     */
    private Map<String, GalleryItem> photoItems = new LinkedHashMap<>();
    /**
     * Photos the user removed after their upload finished, kept until onDocumentReady drops them
     * or onDocumentFailed puts them back into the gallery.
     */
    private Map<String, GalleryItem> removedPhotos = new LinkedHashMap<>();
    /**
     * Upload results keyed by path; a path is present only after onFileReady or a restore, and is
     * dropped on confirmed server removal or on resetFeedback.
     */
    private Map<String, StoredFile> photoInfos = new LinkedHashMap<>();

    private TextView remarkView;
    private LinearLayout formLayout;
    private FeedbackView feedbackView;
    private LinearGalleryView gallery;
    private EmptyView emptyView;
    private AddingGalleryItem galleryAddItem;
    private ProgressDialog progressDialog;
    private TextView galleryMessage;

    /**
     * Snapshot of form values: built in onCreate from the forms store, refreshed in onHidden and
     * onStop, and bound to the fields in onStart.
     */
    private FormDataObject formData;
    private FeedbackFormObject formObject;
    private FilePicker mediaPicker;
    /**
     * Created in onCreate and released in onDestroy; its session id links uploaded files to the
     * feedback that is sent and is saved with the gallery JSON.
     */
    private TransferObserver photoUploader;

    /**
     * Holds a feedback request deferred by execute while uploads are still pending.
     */
    private UploadCallback uploadCallback;

    private String tag = "FeedbackFragment";
    /**
     * Set from the cache in onActivityCreated and forced true by any InfoResult, successful or
     * not; gates the send menu item and the choice between spinner and error in loadTerms.
     */
    private boolean termsLoaded;
    /**
     * Kept so that a dialog created later by showProgressDialog starts with the last message set.
     */
    private String progressMessage = "";

    /**
     * Binds the feedback view's fields and the gallery to form keys, so FormBinder can copy them
     * to and from a FormDataObject.
     */
    private class FeedbackFormObject extends FormBinder {

        public FeedbackFormObject() { }

        @Override
        public List<String> getFieldNames() {
            // Only name, email and phone are listed; onStop passes this list to saveFields, while
            // the full snapshot, including desc and gallery, goes to setFormData.
            return new ArrayList<String>() {{
                add("name");
                add("email");
                add("phone");
            }};
        }

        /**
         * The fields map is empty until this runs. onStart uses hasFields to call it once per
         * view, after the views exist.
         */
        public void fillFormFields() {
            fields.put("name", new TextViewFormField(feedbackView.getName()));
            fields.put("email", new TextViewFormField(feedbackView.getEmail()));
            fields.put("phone", new TextViewFormField(feedbackView.getPhone()));
            fields.put("desc", new TextViewFormField(feedbackView.getDescription()));
            // The gallery is bound through GalleryFormData, so its state round-trips as a JSON
            // string like the text fields.
            fields.put("gallery", new GalleryFormData(gallery));
        }

        /**
         * True from fillFormFields until unbindFields runs in onDestroyView.
         */
        public boolean hasFields(){
            return fields.size() > 0;
        }

        /**
         * Called from onDestroyView so the next onStart binds the fields to the newly created
         * views.
         */
        private void unbindFields() {
            fields.clear();
        }
    }

    /**
     * Serializes the gallery as {"uuid": session id, "arr": [{"path", "info"}, ...]} and restores
     * uploaded photos from that form.
     */
    private class GalleryFormData implements FormField {

        protected LinearGalleryView gallery;
        public GalleryFormData(LinearGalleryView gallery) {
            this.gallery = gallery;
        }

        @Override
        public String getValue() {
            // Stays null if building the JSON throws, so the form then stores no gallery value.
            String strValue = null;
            try {
                JSONArray photo = new JSONArray();
                // Removed photos are written alongside the current ones, after them, so their
                // upload info is kept in the saved value too.
                Map<String, GalleryItem> allPhotos = new LinkedHashMap<>();
                allPhotos.putAll(photoItems);
                allPhotos.putAll(removedPhotos);

                for (String key : allPhotos.keySet()) {
                    StoredFile info = photoInfos.get(key);
                    JSONObject photoObj = new JSONObject();
                    photoObj.put("path", key);
                    // For a photo not yet uploaded, info is null; org.json drops a key put with
                    // null, so the entry has only its path and restorePhotos skips it.
                    photoObj.put("info", info == null ? null : info.toJson());
                    photo.put(photoObj);
                }

                JSONObject root = new JSONObject();
                // The session id is stored so restored upload infos can be reused under the same
                // uploader session.
                root.put("uuid", photoUploader.getSessionId());
                root.put("arr", photo);
                strValue = root.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return strValue;
        }

        @Override
        public void setValue(String data) {
            try {
                // A parse failure is caught, and the gallery is still refreshed below from
                // whatever photoItems holds.
                JSONObject photosObj = new JSONObject(data);
                String uuid = photosObj.optString("uuid");
                JSONArray photo = photosObj.optJSONArray("arr");

                // Nothing is restored without a session id and at least one array entry.
                if (!TextUtils.isEmpty(uuid) && photo != null && photo.length() > 0) {
                    restorePhotos(photo);
                    // The saved session is adopted only if at least one photo was actually
                    // restored into photoInfos.
                    if(photoInfos.size() > 0) {
                        photoUploader.setSessionId(uuid);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            refreshGallery();
        }

        @Override
        public void clear() {
            // Only the gallery items are cleared; photoInfos and removedPhotos stay as they are.
            if(photoItems.size() > 0){
                photoItems.clear();
                refreshGallery();
            }
        }

        private void restorePhotos(JSONArray photo) throws JSONException {
            long now = System.currentTimeMillis();
            for (int i = 0; i < photo.length(); i++) {
                JSONObject photoObj = photo.optJSONObject(i);
                String path = photoObj.optString("path");
                JSONObject infoObj = photoObj.optJSONObject("info");
                // An entry is skipped when info is missing, because that photo never finished
                // uploading, and when its removal is already pending.
                if (infoObj != null && !removedPhotos.containsKey(path)) {
                    StoredFile info = new StoredFile(infoObj);
                    // Entries older than a day are dropped: 60*60*24*1000 = 86,400,000 ms, so a
                    // photo uploaded 25 hours ago is ignored silently.
                    if ((now - info.timeMillis) < 60 * 60 * 24 * 1000) {
                        // If the local file still exists, the photo is shown again as already
                        // uploaded, with no new upload.
                        if (fileExists(path)) {
                            photoItems.put(path, new PhotoItem(path));
                            photoInfos.put(path, info);
                        } else {
                            // The local file is gone, so its uploaded copy gets the same
                            // enqueueDocument call that onItemRemoved uses for a removed uploaded
                            // photo; the result arrives in PhotoRemovalListener.
                            photoUploader.enqueueDocument(path, info.key, info.uuid);
                        }
                    }
                }
            }
        }
    }

    private void setProgressMessage(int res) {
        // The message is stored first, so a dialog not yet created picks it up in
        // showProgressDialog.
        progressMessage = getResources().getString(res);
        if (progressDialog != null) {
            progressDialog.setMessage(progressMessage);
        }
    }

    private static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    private void showError(String caption) {
        // Switches to the empty view, then shows the caption with a button whose
        // RetryClickListener calls retryLoad.
        showContent();
        emptyView.showEmptyWithAction(caption, getString(R.string.button), new RetryClickListener());
    }

    private void hideKeyboard() {
        View focused = getActivity().getCurrentFocus();
        if (focused != null) {
            KeyboardUtils.hideKeyboard(getActivity(), focused);
        }
    }

    private boolean hasRoomForPhotos() {
        // Counts photoItems and returns true while it holds five or fewer entries.
        return photoItems.size() <= 5;
    }

    private boolean allPhotosUploaded() {
        for (GalleryItem item : photoItems.values()) {
            // selected is set by onFileFailed and cleared by onSelected, so any photo whose last
            // upload failed blocks sending. The cast assumes every gallery item is a PhotoItem.
            if(((PhotoItem)item).selected) {
                return false;
            }
        }
        return true;
    }

    private void retryLoad() {
        if (!App.getConnectionMonitor().checkOnline(false)) {
            showError(getString(R.string.offline));
            if (emptyView.getVisibility() != View.VISIBLE) {
                App.getToastThrottle().showThrottled(Toast.makeText(getActivity(), getString(R.string.offline),
                        Toast.LENGTH_LONG), 0);
            }
        } else {
            // Requests the terms with form factor 2 on large screens and 1 otherwise; the loading
            // spinner is shown only when the request call returns true.
            if (App.getMccManager().requestTermsOfUse(largeScreen ? 2 : 1)) {
                showEmpty();
            }
        }
    }

    private void loadTerms() {
        // Cached terms show the remark and the form; terms still missing after a load attempt show
        // the error; otherwise a spinner waits for the InfoResult.
        if (App.getMccSettings().getTermsOfUse() != null) {
            showTerms();
            showForm();
        } else if (termsLoaded) {
            if (App.getMccSettings().getTermsOfUse() == null) {
                showError(getString(R.string.feedback_load_failed));
            } else {
                showTerms();
                showForm();
            }
        } else {
            showEmpty();
        }

        if (termsLoaded) {
            // Rebuilds the options menu so onCreateOptionsMenu can add the send item now that
            // termsLoaded is true.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void showForm() {
        // The crossfade runs only when the form is hidden, so repeated calls don't replay it.
        if (formLayout.getVisibility() != View.VISIBLE) {
            ViewAnimator.crossfade(formLayout, emptyView,
                    getResources().getInteger(R.integer.short_anim_time));
        }
    }

    private void showContent() {
        // Hides the form and shows the empty view; showError and showEmpty both start from this
        // state.
        formLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void showEmpty() {
        showContent();
        emptyView.showLoading("");
    }

    private void showTerms() {
        String terms = App.getMccSettings().getTermsOfUse();
        if (terms == null) {
            // A null value is only logged; an empty string leaves the remark text and click
            // handler unset.
            AnalyticsUtils.logEvent("Term of use is null", null);
        } else if (!terms.equals("")) {
            StringBuilder termsBuilder = new StringBuilder();
            termsBuilder.append(getString(R.string.forms_remark)).append("\n");
            termsBuilder.append(getString(R.string.forms_remark_agreement)).append(" ");
            // start and end bracket only the terms phrase, so only it is coloured and underlined.
            // For example, if the first two strings with their newline and space total 40 chars
            // and the phrase is 12, the span covers 40..52 and the final "." stays plain.
            int start = termsBuilder.length();
            termsBuilder.append(getString(R.string.forms_remark_terms_of_use));
            int end = termsBuilder.length();
            termsBuilder.append(".");
            String termString = termsBuilder.toString();
            SpannableString termsSpan = new SpannableString(termString);
            termsSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.url_color)),
                    start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            termsSpan.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            remarkView.setText(termsSpan);
            // Tapping the remark opens the full terms in TermsClickListener.
            remarkView.setOnClickListener(new TermsClickListener());
        }
    }

    private void showProgressDialog() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            // The dialog is created once and reused; it is not cancelable, so only
            // hideProgressDialog closes it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(progressMessage);
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    private boolean canAddMorePhotos(){
        // Counts the gallery adapter's items rather than photoItems; below five the add button
        // stays visible.
        return gallery.adapter.getCount() < 5;
    }

    private void updateGalleryMessage(){
        if(gallery.itemCount() > 0) {
            int photoCount = gallery.itemCount();
            // The hint is shown for two or more photos; with an empty gallery its visibility is
            // left unchanged.
            galleryMessage.setVisibility(photoCount >= 2 ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshGallery() {
        // Rebuilds the gallery from photoItems in insertion order, then syncs the add button and
        // the hint with the new count.
        gallery.setItems(new ArrayList<>(photoItems.values()));
        galleryAddItem.setVisible(canAddMorePhotos());
        updateGalleryMessage();
    }

    private void resetFeedback(){
        feedbackView.reset();
        photoInfos.clear();
        gallery.clearItems();
        // The add item is registered again after clearItems, as onCreateView does when the gallery
        // is first set up.
        gallery.registerObserver(galleryAddItem);
        photoItems.clear();
        removedPhotos.clear();
        // Also drops everything queued in the uploader, so no stale upload or removal reports into
        // the cleared maps.
        photoUploader.clearAll();
        refreshGallery();
    }

    @Override
    public String getScreenName() {
        return tag;
    }

    @Override
    public void execute(final Feedback feedbackForm) {
        // Checks run in order: a failed upload, too many photos, uploads still running (defer),
        // then the actual send.
        if (!allPhotosUploaded()) {
            App.getToastThrottle().showThrottled(Toast.makeText(getActivity(), R.string.photos_not_uploaded,
                    Toast.LENGTH_LONG), 0);
        } else if (!hasRoomForPhotos()) {
            App.getToastThrottle().showThrottled(Toast.makeText(getActivity(), getString(R.string.feedback_many_photos, 5),
                    Toast.LENGTH_LONG), 0);
        } else if (photoUploader.hasPending()) {
            // photos not yet uploaded, postpone feedback form submission
            uploadCallback.pendingRequest = feedbackForm;
            // The dialog stays up until update receives the FeedbackResult, or until
            // UploadCallback drops the deferred request.
            showProgressDialog();
            setProgressMessage(R.string.files_processing);
        } else {
            showProgressDialog();
            setProgressMessage(R.string.feedback_sending);
            // When offline, the dialog is closed and nothing is sent.
            if (!App.getConnectionMonitor().checkOnline(true)) {
                hideProgressDialog();
            } else {
                if (App.getAuthManager().storage.hasAuth()) {
                    feedbackForm.isAuth = true;
                    feedbackForm.userId = App.getAuthManager().storage.loadAuth().userId;
                }
                // Same form-factor encoding as the terms request in retryLoad.
                feedbackForm.formFactor = largeScreen ? 2 : 1;
                feedbackForm.deviceInfo = DeviceInfo.describeDeviceWithResolution(getActivity());

                // Keys follow photoItems order; a photo without upload info puts "" at its
                // position, e.g. three photos with the second missing info give [k1, "", k3].
                if (photoItems.size() > 0) {
                    feedbackForm.uploaderUuid = photoUploader.getSessionId();

                    String photo[] = new String[photoItems.size()];
                    int index = 0;
                    for (String key : photoItems.keySet()) {
                        FileInfo info = photoInfos.get(key);
                        photo[index++] = info != null ? info.key : "";
                    }
                    feedbackForm.uploaderSorting = photo;
                }

                // The outcome comes back through the feedback observable as a FeedbackResult in
                // update.
                App.getMccManager().sendFeedback(feedbackForm);
            }
        }
    }

    /*
     * UriListener Interface
     */
    @Override
    public void onUriPicked(Uri uri) {
        if (mediaPicker != null) {
            // Forwarded to mediaPicker, whose listener was set to this fragment in onCreate.
            mediaPicker.notifyUriPicked(uri);
        }
    }

    /*
     * PathListener Interface
     */
    @SuppressLint("ShowToast")
    @Override
    public void onPathPicked(String path) {
        // Rejects when five photos are present, when the file is 10 * 1024 * 1024 = 10,485,760
        // bytes or larger, when the path is already in the gallery, or when its removal is still
        // pending.
        if (photoItems.size() == 5) {
            App.getToastThrottle().showThrottled(Toast.makeText(getActivity(), getString(R.string.photos_max_count_reached, 5),
                    Toast.LENGTH_LONG), 0);
        } else {
            // File.length() returns 0 for a missing file, so that file passes this check and is
            // then skipped silently by fileExists below.
            boolean validSize = new File(path).length() < 10 * 1024 * 1024;
            if (!validSize) {
                App.getToastThrottle().showThrottled(Toast.makeText(getActivity(), R.string.photo_size_too_large, Toast.LENGTH_LONG), 0);
            } else if (photoItems.containsKey(path)) {
                App.getToastThrottle().showThrottled(Toast.makeText(getActivity(), R.string.photo_already_added, Toast.LENGTH_LONG), 0);
            } else if(removedPhotos.containsKey(path)){
                App.getToastThrottle().showThrottled(Toast.makeText(getActivity(), R.string.photo_already_removed, Toast.LENGTH_LONG), 0);
            } else {
                if (fileExists(path)) {
                    PhotoItem item = new PhotoItem(path);
                    gallery.addItem(item);
                    // Its upload starts in onItemAdded or in ImageLoadListener.onLoadSuccess,
                    // whichever finds both the bitmap and the gallery entry present.
                    photoItems.put(path, item);
                }
            }
        }
    }

    @Override
    public boolean isValid() {
        // Passes when the gallery adapter's count reaches galleryAddItem.limit.
        return gallery.adapter.getCount() >= galleryAddItem.limit;
    }

    /*
     * FeedbackView.GalleryValidator
     */
    @Override
    public String getErrorMessage() {
        return getString(R.string.feedback_incorrect_photos_count);
    }

    /*
     * ProgressHost Interface
     */
    @Override
    public FilePicker getProgress() {
        return mediaPicker;
    }

    /*
     * PanelView.PanelListener Interface
     */
    @Override
    public void onHidden() {
        // Refreshes the snapshot from the live fields, fills an empty name or email from the
        // profile data, then writes the result back into the fields.
        FormDataObject usrFormData = App.getFormsStore().buildFormData();
        formData = formObject.toFormData();
        if (TextUtils.isEmpty(formData.getValue("name"))) {
            formData.setValue("name", usrFormData.getValue("name"));
        }
        if (TextUtils.isEmpty(formData.getValue("email"))) {
            formData.setValue("email", usrFormData.getValue("email"));
        }
        formObject.fillFields(formData);
    }

    /*
     * Fragment
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If a view inside the feedback form already has focus, the soft keyboard is asked to open
        // for it.
        View editText = feedbackView.findFocus();
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (editText != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }

        setTitleRes(R.string.title_feedback);
        // Cached terms make the send item appear at once, without waiting for an InfoResult.
        termsLoaded = App.getMccSettings().getTermsOfUse() != null;
        addFlag(8);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Lifecycle bits: 1 attach, 2 create, 4 view, 16 start; each is toggled in the matching
        // teardown callback.
        addFlag(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uploadCallback = new UploadCallback();
        photoUploader = new TransferObserver(getActivity());
        // Queue events drive deferred sending, upload events drive gallery progress, and removal
        // results drive the removedPhotos bookkeeping.
        photoUploader.setEmptyListener(uploadCallback);
        photoUploader.setProgressListener(new PhotoUploadListener());
        photoUploader.setResultCallback(new PhotoRemovalListener());

        ProfileFormBinder store = App.getFormsStore();
        // Saved feedback data (form 4) is overlaid with the current profile values; without saved
        // data the profile data is used; otherwise whatever the store returned, which may be null.
        FormDataObject formData = store.getFormData(4);
        FormDataObject currentData = store.buildFormData();
        if (formData != null && formData.getValues().size() != 0) {
            // Each profile value overwrites the saved one, e.g. saved name "A" becomes profile
            // name "B".
            for (String key : currentData.getValues().keySet()) {
                String value = currentData.getValue(key);
                formData.setValue(key, value);
            }
            this.formData = formData;
        } else if(currentData.getValues().size() > 0) {
            this.formData = currentData;
        } else {
            this.formData = formData;
        }
        this.formObject = new FeedbackFormObject();

        setHasOptionsMenu(true);
        // The feedback observer lives until onDestroy, while the info observer is added only
        // between onStart and onStop.
        App.getMccManager().getFeedbackObservable().addObserver(this);

        mediaPicker = new FilePicker(getActivity(), App.getAppName());
        mediaPicker.listener = this;
        mediaPicker.itemLayout = android.support.design.R.layout.select_dialog_item_material;
        galleryAddItem = new AddingGalleryItem(getString(R.string.add_photo), new AddPhotoListener());

        if (largeScreen) {
            // On large screens the panel listener is bound so that onHidden is called; onDestroy
            // removes it again.
            super.errorHandler.bindPanelListener(this);
        }

        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState stored under the same key.
            mediaPicker.restoreState(savedInstanceState.getBundle("mediaProviderState"));
        }

        addFlag(2);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (termsLoaded) {
            // Item id 51 is handled in onOptionsItemSelected.
            MenuItem sendFeedbackItem = menu.add(Menu.NONE, 51, Menu.NONE, R.string.ab_send);
            sendFeedbackItem.setIcon(R.drawable.ic_send_white_24dp);
            MenuItemCompat.setShowAsAction(sendFeedbackItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case 51:
                hideKeyboard();
                if (feedbackView != null) {
                    // feedbackView was given this fragment as its executor and gallery validator
                    // in onCreateView.
                    feedbackView.submit();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_feedback, container, false);

        formLayout = (LinearLayout) rootView.findViewById(R.id.form);
        ParamInfo userInfo = App.getParamInfo();
        // The support phone comes from getType; when it is empty, the whole phones section is
        // hidden.
        if (TextUtils.isEmpty(userInfo.getType())) {
            View phonesSection = formLayout.findViewById(R.id.phones_section);
            phonesSection.setVisibility(View.GONE);
        } else {
            PhonesView phones = (PhonesView) formLayout.findViewById(R.id.phones);
            String support = getString(R.string.support_service);
            String phone = userInfo.getType();
            String title = userInfo.title;
            View itemView = LayoutInflater.from(phones.getContext()).inflate(R.layout.phone_item_view, phones, true);
            // One phone row is built by hand; the PhonesView handles its clicks and reads the
            // holder from the row's tag.
            PhonesView.ViewHolder holder = phones.new ViewHolder(itemView);
            holder.titleView.setText(support);
            holder.phoneView.setText(phone);
            if (TextUtils.isEmpty(title)) {
                holder.descriptionView.setVisibility(View.GONE);
                holder.descriptionView.setText("");
            } else {
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.descriptionView.setText(title);
            }
            holder.contentView.setOnClickListener(phones);
            holder.contentView.setTag(holder);
        }

        feedbackView = (FeedbackView) formLayout.findViewById(R.id.feedback_view);
        feedbackView.setPostFeedbackExecutor(this);
        feedbackView.setGalleryValidator(this);
        feedbackView.setToastLimiter(App.getToastThrottle());

        gallery = feedbackView.getGallery();
        // The listener keeps photoItems, uploads and removals in step with the gallery's own
        // changes.
        gallery.setOnGalleryItemsChangeListener(new GalleryChangeListener());
        gallery.registerObserver(galleryAddItem);

        galleryMessage = feedbackView.getGalleryMessage();
        galleryMessage.setVisibility(View.GONE);

        remarkView = (TextView) formLayout.findViewById(R.id.feedback_remark);
        emptyView = (EmptyView) rootView.findViewById(R.id.empty);

        addFlag(4);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putBundle("mediaProviderState", mediaPicker.saveState());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Terms results arrive only while started; onStop removes this observer.
        App.getMccManager().getInfoObservable().addObserver(this);

        // Fields are bound once per view. After that, the restored data would overwrite what the
        // user typed.
        if (!formObject.hasFields()) {
            formObject.fillFormFields();
            formObject.fillFields(formData);
        }

        loadTerms();
        // Terms not yet cached are requested now, after loadTerms has chosen spinner or error.
        if (!termsLoaded) {
            retryLoad();
        }

        // Marks the fragment started; update and onStop act only while this bit is set.
        addFlag(16);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only after a matching onStart, so a stop without a start writes nothing.
        if (hasFlag(16)) {
            formData = formObject.toFormData();

            ProfileFormBinder store = App.getFormsStore();
            // Stored as form 4, the same id onCreate reads back.
            store.setFormData(4, formData);
            store.saveFields(formData, formObject.getFieldNames());

            // Drops any pending terms request along with the observer, so no InfoResult arrives
            // after stop.
            App.getMccManager().cancelTermsOfUse();
            App.getMccManager().getInfoObservable().deleteObserver(this);
            toggleFlag(16);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        toggleFlag(1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyboard();
        // Empties the field map so the next onStart binds to fresh views.
        formObject.unbindFields();
        toggleFlag(4);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        formObject.clearFields();
        // Releases the uploader, then cancels any in-flight feedback before unregistering from its
        // results.
        photoUploader.release();
        App.getMccManager().cancelFeedback();
        App.getMccManager().getFeedbackObservable().deleteObserver(this);

        if (largeScreen) {
            super.errorHandler.removePanelListener(this);
        }

        toggleFlag(2);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Results that arrive while the fragment is not started are ignored.
        if (hasFlag(16)) {
            if (data instanceof MccManager.FeedbackResult) {
                hideProgressDialog();
                // A non-zero code counts as failure; the form and photos are kept so the user can
                // retry.
                if (((MccManager.FeedbackResult) data).code != 0) {
                    Toast.makeText(getActivity(), R.string.feedback_send_failed,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.feedback_send_success,
                            Toast.LENGTH_LONG).show();

                    // The named values are captured before resetFeedback and filled back
                    // afterwards, so they survive the reset while description and photos are
                    // cleared.
                    FormDataObject userData = formObject.toNamedFormData();
                    resetFeedback();
                    formObject.fillFields(userData);

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // Leaves the screen only if there is a back-stack entry to pop.
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                    }
                }
            } else if (data instanceof MccManager.InfoResult) {
                MccManager.InfoResult info = (MccManager.InfoResult) data;
                // Set even on failure, so loadTerms shows the error instead of the spinner.
                termsLoaded = true;

                if (info.code == 0) {
                    loadTerms();
                } else {
                    showError(getString(R.string.feedback_load_failed));
                }
            }
        }
    }

    @Override
    public void onCaptureResult(boolean success) {
        if (mediaPicker != null) {
            mediaPicker.notifyCaptureResult(success);
        }
    }

    private final class GalleryChangeListener implements LinearGalleryView.OnGalleryItemsChangeListener {
        @Override
        public void onItemsChanged(List<GalleryItem> photos) {
            // Rebuilt in the gallery's order, so the sort order sent in execute matches what the
            // user sees.
            Map<String, GalleryItem> newItems = new LinkedHashMap<>();
            for (GalleryItem item : photos) {
                String path = item.getKey();
                newItems.put(path, item);
            }
            photoItems = newItems;
        }

        @Override
        public void onItemAdded(GalleryItem item) {
            String path = item.getKey();
            // Starts the upload only if the bitmap is loaded and no upload info exists; otherwise
            // ImageLoadListener.onLoadSuccess starts it.
            if (bitmaps.containsKey(path) && !photoInfos.containsKey(path)) {
                gallery.beginProgress(item);
                photoUploader.enqueueFile(path, item.getType());
            }
            galleryAddItem.setVisible(canAddMorePhotos());
            updateGalleryMessage();
        }

        @Override
        public void onItemRemoved(GalleryItem item) {
            if (item != null) {
                String path = item.getKey();
                photoItems.remove(path);

                // An uploaded photo gets a server removal and waits in removedPhotos; a photo not
                // yet uploaded has its running upload cancelled.
                if (photoInfos.containsKey(path)) {
                    FileInfo info = photoInfos.get(path);
                    photoUploader.enqueueDocument(path, info.key, info.uuid);
                    removedPhotos.put(path, item);
                } else {
                    gallery.endProgress(item);
                    photoUploader.cancelFile(path);
                }
                galleryAddItem.setVisible(canAddMorePhotos());
                updateGalleryMessage();
            }
        }
    }

    private final class AddPhotoListener implements LinearGalleryAddingItemView.OnAddClickListener {
        @Override
        public void onAddClick() {
            if (mediaPicker != null) {
                // The picked path comes back through onPathPicked.
                mediaPicker.pickFile();
            }
        }
    }

    private final class RetryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            retryLoad();
        }
    }

    private final class TermsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The terms string is rendered as HTML; the dialog closes on its button or on a touch
            // outside.
            Dialog termsDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(Html.fromHtml(App.getMccSettings().getTermsOfUse()))
                    .setPositiveButton(R.string.close, null)
                    .create();
            termsDialog.setCanceledOnTouchOutside(true);
            termsDialog.show();
        }
    }

    private final class PhotoUploadListener implements TransferObserver.ProgressListener {

        @Override
        public void onFileFailed(String path) {
            // A null path means a failure not tied to one file, so the whole form is reset.
            if (path == null) {
                Toast.makeText(FeedbackFragment.this.getActivity(), R.string.error_add_common_photo,
                        Toast.LENGTH_LONG).show();
                resetFeedback();
            } else {
                Toast.makeText(FeedbackFragment.this.getActivity(), R.string.error_add_upload_photo,
                        Toast.LENGTH_LONG).show();
                PhotoItem item = (PhotoItem) photoItems.get(path);
                // Marks the item failed: allPhotosUploaded then blocks sending, and tapping it
                // runs onSelected to retry.
                item.selected = true;
                gallery.endProgress(item);
            }
        }

        @Override
        public void onProgress(String path, int percent) {
            GalleryItem item = photoItems.get(path);
            // Progress for a path no longer in the gallery is ignored.
            if (item != null) {
                gallery.updateProgress(item, percent);
            }
        }

        @Override
        public void onFileReady(String path, FileInfo info) {
            long currentTime = System.currentTimeMillis();
            // The time stamp lets restorePhotos drop entries older than a day.
            photoInfos.put(path, new StoredFile(info, currentTime));
            gallery.endProgress(photoItems.get(path));
            updateGalleryMessage();
        }
    }

    private final class PhotoRemovalListener implements TransferObserver.ResultCallback {

        @Override
        public void onDocumentReady(String path) {
            // Removal confirmed, so both the upload info and the parked item are forgotten.
            photoInfos.remove(path);
            removedPhotos.remove(path);
        }

        @Override
        public void onDocumentFailed(String path) {
            if(path == null) {
                Toast.makeText(FeedbackFragment.this.getActivity(), R.string.error_add_common_photo,
                        Toast.LENGTH_LONG).show();
                resetFeedback();
            } else {
                // Removal failed: the item returns to photoItems and the gallery, with a toast
                // only when it was still parked.
                GalleryItem item = removedPhotos.remove(path);
                if (item != null) {
                    Toast.makeText(FeedbackFragment.this.getActivity(), R.string.error_add_delete_photo,
                            Toast.LENGTH_LONG).show();
                    photoItems.put(path, item);
                    gallery.addItem(item);
                }
            }
        }
    }

    /**
     * Gallery item keyed by file path; equals and hashCode use the path alone, so two items for
     * one file are equal.
     */
    private final class PhotoItem extends GalleryOverlayItem {

        protected String path;

        public PhotoItem(String path) {
            this.path = path;
        }

        @Override
        public String getKey() { return path; }

        @Override
        public int getType() { return 1; }

        @Override
        public void bindView(ImageView iv, View animView) {
            // The first bind loads the image asynchronously; once its bitmap is cached, the
            // superclass draws it through getBitmap.
            if (!bitmaps.containsKey(path)) {
                App.getImageLoader().load(path, iv, new ImageLoadListener());
            } else {
                super.bindView(iv, animView);
            }
        }

        @Override
        protected Bitmap getBitmap() {
            return bitmaps.get(path);
        }

        @Override
        protected Drawable getOverlayDrawable() {
            return ContextCompat.getDrawable(getActivity(), android.R.drawable.stat_notify_error);
        }

        @Override
        protected void onSelected() {
            selected = false;
            gallery.beginProgress(this);
            photoUploader.enqueueFile(path, 1);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PhotoItem photoItem = (PhotoItem) o;

            if (path != null ? !path.equals(photoItem.path) : photoItem.path != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return path != null ? path.hashCode() : 0;
        }
    }

    private final class ImageLoadListener implements LoadRequest.LoadListener {

        @Override
        public void onLoadStarted(String path) {
            // The key stays locked while its image loads and is unlocked on success or cancel.
            gallery.lockKey(path);
        }

        @Override
        public void onLoadSuccess(String path, Bitmap bitmap) {
            gallery.unlockKey(path);
            bitmaps.put(path, bitmap);
            // Same guard as onItemAdded: e.g. a photo added before its bitmap loaded was skipped
            // there, and its upload starts here.
            if (photoItems.containsKey(path) && !photoInfos.containsKey(path)) {
                GalleryItem item = photoItems.get(path);
                gallery.beginProgress(item);
                photoUploader.enqueueFile(path, item.getType());
            }
        }

        @Override
        public void onLoadCancelled(String path) {
            gallery.unlockKey(path);
        }

        @Override
        public void onLoadFailed(String path) {
            // A file that can't be decoded is taken out of the gallery, with a toast.
            gallery.removeItem(photoItems.get(path));
            Toast.makeText(getActivity(), R.string.photo_decode_failed,
                    Toast.LENGTH_LONG).show();
        }
    }

    private final class UploadCallback implements TransferObserver.EmptyListener {

        Feedback pendingRequest;

        @Override
        public void onCleared() {
            // Drops any deferred request along with the dialog.
            hideProgressDialog();
            pendingRequest = null;
        }

        @Override
        public void onPending() {
            if (pendingRequest != null) {
                // The deferred request goes through execute again, which re-checks for pending
                // uploads; a failed upload or too many photos only closes the dialog. The request
                // is cleared either way.
                if (allPhotosUploaded() && hasRoomForPhotos()) {
                    execute(pendingRequest);
                } else {
                    hideProgressDialog();
                }
                pendingRequest = null;
            }
        }
    }
}
