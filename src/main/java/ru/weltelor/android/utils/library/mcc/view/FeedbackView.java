/*
 * Form for sending feedback: name, email, phone and description fields, each inside a
 * TextInputLayout, plus a gallery with a message line. submit() runs the checks and gathers their
 * results in one bit mask. When the mask is zero it builds a Feedback from the trimmed texts and
 * hands it to the PostFeedbackExecutor. onWindowVisibilityChanged applies the TextInputController
 * to the name, email and description inputs and adds their error-clearing watchers when the window
 * becomes VISIBLE, and removes the watchers when it becomes GONE. Only the error texts of those
 * three inputs go into SavedState across a state save and restore.
 */
package ru.weltelor.android.utils.library.mcc.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.weltelor.android.utils.library.R;
import ru.weltelor.android.utils.library.ToastThrottle;
import ru.weltelor.android.utils.library.mcc.api.feedback.Feedback;
import ru.weltelor.android.utils.library.view.ViewUtils;
import ru.weltelor.android.utils.library.view.gallery.LinearGalleryView;

/**
 * Представление, содержащие поля для заполнения данных, необходимых для обратной связи.
 * Включающие в себя:
 *
 * <li>имя пользователя;</li>
 * <li>его email адрес;</li>
 * <li>его телефон;</li>
 * <li>описание комментария к обратной связи.</li>
 *
 * <p>Функциональность представления включает в себя:</p>
 *
 * <li>Валидацию всех полей;</li>
 * <li>Вывод сообщений об недочетах;</li>
 * <li>Корректное сохранение состояния;</li>
 * <li>Совокупная функциональность {@link ErrorClearingWatcher} &
 * {@link RequiredHintAppender}</li>
 *
 */
public class FeedbackView extends LinearLayout {

    /**
     * Root of the inflated feedback_view layout, returned by getRoot.
     */
    protected LinearLayout root;

    /**
     * The EditTexts from the layout; submit reads and trims their text, and reset empties them.
     */
    protected EditText emailField, nameField, phoneField, descriptionField;

    /**
     * Wrappers that show the hint and validation errors; phoneInput gets no check and no watcher.
     */
    protected TextInputLayout emailInput, nameInput, phoneInput, descriptionInput;

    protected LinearGalleryView gallery;

    protected TextView galleryMessage;

    /**
     * One watcher for each checked field, attached in onWindowVisibilityChanged while the window
     * is visible.
     */
    protected ErrorClearingWatcher nameWatcher, emailWatcher, descriptionWatcher;

    /**
     * Optional; when null the gallery error toast is shown directly with no throttling.
     */
    protected ToastThrottle toastLimiter;

    /**
     * Only tested for null in submit: while it is set, the gallery error toast is not shown.
     */
    private ErrorHandler errorHandler;

    /**
     * Optional; when null the gallery check always passes.
     */
    protected GalleryValidator galleryValidator;

    // Обработчик отправки отзыва
    protected PostFeedbackExecutor postExecutor;

    // Объект, который управляет полями ввода
    protected TextInputController textInputController;

    public FeedbackView(Context context) {
        super(context);
        // initViews must run first, because initHelpers wraps the TextInputLayouts it finds; in
        // the other order the watchers would hold null layouts.
        initViews();
        initHelpers();
    }

    /**
     * Отображение для обратной связи.
     *
     */
    public FeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        initHelpers();
    }

    /**
     * Проверка поля на пустоту. Если поле заполнено корректно, будет возвращено true.
     *
     */
    private boolean validateField(TextInputLayout field) {
        // Returns true when the layout has no EditText. Text made only of whitespace counts as
        // empty. A valid field keeps any old error; watchers and clearErrors remove errors
        // instead.
        boolean result = true;
        EditText edit = field.getEditText();
        if (edit != null && TextUtils.isEmpty(edit.getText().toString().trim())) {
            result = false;
            field.setError(getContext().getString(R.string.empty_field));
        }
        return result;
    }

    /**
     * Убрать ошибку валидации для поля.
     */
    private static void clearError(TextInputLayout field) {
        // Clearing the text and also disabling the error frees the error area; the watchers only
        // blank the text.
        field.setError("");
        field.setErrorEnabled(false);
    }

    private void initViews() {
        // Inflates the layout as children of this view; each cast assumes the id has that widget
        // type in feedback_view.
        LayoutInflater.from(getContext()).inflate(R.layout.feedback_view, this);
        root = (LinearLayout) findViewById(R.id.root);
        nameField = (EditText) findViewById(R.id.field_name);
        emailField = (EditText) findViewById(R.id.field_email);
        phoneField = (EditText) findViewById(R.id.field_phone);
        descriptionField = (EditText) findViewById(R.id.field_description);
        nameInput = (TextInputLayout) findViewById(R.id.field_name_input);
        emailInput = (TextInputLayout) findViewById(R.id.field_email_input);
        phoneInput = (TextInputLayout) findViewById(R.id.field_phone_input);
        descriptionInput = (TextInputLayout) findViewById(R.id.field_description_input);
        gallery = (LinearGalleryView) findViewById(R.id.gallery);
        galleryMessage = (TextView) findViewById(R.id.gallery_message);
    }

    private void initHelpers() {
        // Дефолтная реализация
        textInputController = new RequiredHintAppender(" *");

        nameWatcher = new ErrorClearingWatcher(nameInput);
        emailWatcher = new ErrorClearingWatcher(emailInput);
        descriptionWatcher = new ErrorClearingWatcher(descriptionInput);
    }

    /**
     * Очистить возможную информацию об ошибках.
     */
    private void clearErrors() {
        // The phone field is never given an error, so it needs no clearing.
        clearError(nameInput);
        clearError(descriptionInput);
        clearError(emailInput);
    }

    /**
     * Перезапуск формы отправки отзыва. При этом очищаются все поля,
     * а также сообщения об ошибках валидации
     */
    public final void reset() {
        // The errors are cleared first. If the watchers are attached, the setText calls below also
        // blank the same errors.
        clearErrors();
        nameField.setText("");
        emailField.setText("");
        phoneField.setText("");
        descriptionField.setText("");
        gallery.clearItems();
        galleryMessage.setVisibility(GONE);
    }

    /**
     * Попытка отправки сообщения об обратной связи с указанием данных.
     * Если поля заполнены некорректно, то появится соответствующе сообщение.
     */
    public final void submit() {
        // Bits: 1 empty name, 2 empty description, 4 empty email, 8 email in a bad format, 16
        // gallery check failed. For example, an empty name with the email "abc" gives 1|8 = 9.
        int errorFlags = 0;

        // Проверка обязательных полей
        if (!validateField(nameInput)) {
            errorFlags |= 1;
        }

        if  (!validateField(descriptionInput)) {
            errorFlags |= 2;
        }

        if (!validateField(emailInput)) {
            errorFlags |= 4;
        }

        // Email валидация ошибки
        boolean emailValid = true;
        EditText edit = emailInput.getEditText();
        // The format is checked only for a non-empty email. An empty email therefore gets only bit
        // 4 and keeps the empty-field message, while a non-empty bad address gets bit 8 and the
        // format message.
        if (edit != null && !TextUtils.isEmpty(edit.getText()) &&
                !Patterns.EMAIL_ADDRESS.matcher(edit.getText()).matches()) {
            emailValid = false;
            emailInput.setError(getContext().getString(R.string.email_incorrect_format));
        }

        if (!emailValid) {
            errorFlags |= 8;
        }

        // Валидация для галлереи.
        boolean galleryValid = true;
        // The validator is asked on every submit, even when other fields already failed.
        if (galleryValidator != null && !galleryValidator.isValid()) {
            galleryValid = false;
        }

        if (!galleryValid) {
            errorFlags |= 16;
        }

        // Если валидация была неуспешной, и это как раз в валидаторе для элементов
        // галлереи, то внести сообщение в тост.
        if (errorFlags != 0) {
            // Field errors appear inline. A toast is used only when bit 16 is set, and it carries
            // the validator's own message.
            if ((errorFlags & 16) == 16) {
                String errorMessage = galleryValidator.getErrorMessage();
                // An empty validator message, or any ErrorHandler being set, means no toast.
                if (!TextUtils.isEmpty(errorMessage) && errorHandler == null) {
                    Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
                    if (toastLimiter != null) {
                        // Флаги ошибок служат идентификатором тоста
                        if (errorFlags <= 0) {
                            throw new IllegalArgumentException("toastId must be > 0");
                        }
                        // Different flag sets give different ids. For example, 16 (gallery only)
                        // and 17 (gallery and name) are passed as separate ids.
                        toastLimiter.showThrottled(toast, errorFlags);
                    } else {
                        toast.show();
                    }
                }
            }
        }

        // Все поля заполнены правильно - отправка отзыва, если такое возможно
        boolean isValid = errorFlags == 0;
        // A valid form with no executor set does nothing. The phone is optional and may be sent as
        // an empty string.
        if (isValid && postExecutor != null) {
            Feedback feedback = new Feedback();
            feedback.author = nameField.getText().toString().trim();
            feedback.email = emailField.getText().toString().trim();
            feedback.phone = phoneField.getText().toString().trim();
            feedback.description = descriptionField.getText().toString().trim();

            postExecutor.execute(feedback);
        }
    }

    /**
     * Получить поле Описание.
     */
    public TextView getDescription() {
        return descriptionField;
    }

    /**
     * Получить поле Email.
     */
    public TextView getEmail() {
        return emailField;
    }

    public LinearGalleryView getGallery() {
        return gallery;
    }

    public TextView getGalleryMessage() {
        return galleryMessage;
    }

    /**
     * Получить поле Имя.
     */
    public TextView getName() {
        return nameField;
    }

    /**
     * Получить поле Телефон.
     */
    public TextView getPhone() {
        return phoneField;
    }

    /**
     * Получить основной лэйаут.
     */
    public LinearLayout getRoot() {
        return root;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State this view did not create is passed to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        FeedbackView.SavedState ss = (FeedbackView.SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Only non-empty errors are restored; TextUtils.isEmpty also treats a null string from the
        // parcel as empty.
        if (!TextUtils.isEmpty(ss.nameError)) {
            nameInput.setError(ss.nameError);
        }

        if (!TextUtils.isEmpty(ss.emailError)) {
            emailInput.setError(ss.emailError);
        }

        if (!TextUtils.isEmpty(ss.descriptionError)) {
            descriptionInput.setError(ss.descriptionError);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the three error messages are stored in SavedState; empty errors stay as the
        // constructor's "".
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // Ошибка в Имени
        CharSequence nameError = nameInput.getError();
        if (!TextUtils.isEmpty(nameError)) {
            ss.nameError = nameError.toString();
        }

        // Ошибка в Email
        CharSequence emailError = emailInput.getError();
        if (!TextUtils.isEmpty(emailError)) {
            ss.emailError = emailError.toString();
        }

        // Ошибка в Описании
        CharSequence descriptionError = descriptionInput.getError();
        if (!TextUtils.isEmpty(descriptionError)) {
            ss.descriptionError = descriptionError.toString();
        }

        return ss;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only VISIBLE and GONE are handled; INVISIBLE leaves the hints and watchers as they are.
        switch (visibility) {
            case VISIBLE:
                // This runs each time the window becomes visible. RequiredHintAppender stores the
                // original hint, so the suffix is not added again.
                textInputController.apply(nameInput);
                textInputController.apply(emailInput);
                textInputController.apply(descriptionInput);

                nameField.addTextChangedListener(nameWatcher);
                emailField.addTextChangedListener(emailWatcher);
                descriptionField.addTextChangedListener(descriptionWatcher);
                break;
            case GONE:
                // Errors are dropped when the window becomes GONE, and the watchers come off so
                // typing no longer touches the layouts.
                clearErrors();

                nameField.removeTextChangedListener(nameWatcher);
                emailField.removeTextChangedListener(emailWatcher);
                descriptionField.removeTextChangedListener(descriptionWatcher);
                break;
        }
    }

    /**
     * Задать background элементу Описание.
     */
    public void setDescriptionFieldBackground(Drawable drawable) {
        ViewUtils.setBackground(descriptionField, drawable);
    }

    /**
     * Задать background елементу Email.
     */
    public void setEmailFieldBackground(Drawable drawable) {
        ViewUtils.setBackground(emailField, drawable);
    }

    /**
     * Any non-null handler turns off the gallery error toast in submit.
     */
    public void setErrorHandler(ErrorHandler eh) {
        errorHandler = eh;
    }

    /**
     * Pass null to skip the gallery check.
     */
    public void setGalleryValidator(GalleryValidator validator) {
        this.galleryValidator = validator;
    }

    /**
     * Задать background элементу Имя.
     */
    public void setNameFieldBackground(Drawable drawable) {
        ViewUtils.setBackground(nameField, drawable);
    }

    /**
     * Задать background элементу Телефон.
     */
    public void setPhoneFieldBackground(Drawable drawable) {
        ViewUtils.setBackground(phoneField, drawable);
    }

    /**
     * Задать указатель на обработчик транзакции на отправку данных о создании обратной связи.
     */
    public void setPostFeedbackExecutor(PostFeedbackExecutor executor) {
        postExecutor = executor;
    }

    /**
     * Задать контроллер, изменяющий поля ввода.
     */
    public void setTextInputController(@NonNull TextInputController controller) {
        // Takes effect at the next VISIBLE window change; hints that were already changed are not
        // restored.
        textInputController = controller;
    }

    /**
     * Задать правила для вывода сообщений через Toast.
     */
    public void setToastLimiter(ToastThrottle limiter) {
        toastLimiter = limiter;
    }

    /**
     * isValid is called on each submit. getErrorMessage is read only after isValid returns false,
     * and an empty message gives no toast.
     */
    public interface GalleryValidator {

        /**
         * Получить сообщение об ошибке.
         */
        String getErrorMessage();

        /**
         * Проверка поля на валидацию.
         */
        boolean isValid();
    }

    /**
     * Вспомогательный класс для состояниея представления.
     */
    public static class SavedState extends BaseSavedState {

        /**
         * Rebuilds the state with the Parcel constructor, which must read the fields in the order
         * writeToParcel wrote them.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        };

        /**
         * The error text of each input, or "" when there was none.
         */
        String descriptionError, emailError, nameError;

        SavedState(Parcel in) {
            super(in);

            nameError = "";
            emailError = "";
            descriptionError = "";

            // Read in the same order as writeToParcel writes them: name, email, description;
            // changing one side alone mixes the messages up.
            nameError = in.readString();
            emailError = in.readString();
            descriptionError = in.readString();
        }

        SavedState(Parcelable superState) {
            super(superState);

            nameError = "";
            emailError = "";
            descriptionError = "";
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeString(nameError);
            out.writeString(emailError);
            out.writeString(descriptionError);
        }

    }

    /**
     * Интерфейс, описывающий обработчик ошибки для составляющей представления.
     */
    public interface ErrorHandler {

    }

    /**
     * Интерфейс функциональности, задачей которой является изменение внешнего вида поля ввода.
     *
     */
    public interface TextInputController {

        /**
         * Метод для внесения изменений.
         */
        public void apply(@NonNull TextInputLayout input);

    }

    /**
     * Класс, занимающийся тем, что на основной контент элемента ввода
     * записывается символ обязательности.
     */
    public static final class RequiredHintAppender implements TextInputController {

        /**
         * View tag key that holds the hint as it was before the suffix was added.
         */
        public static final int hintTagKey = R.id.normal_hint;
        protected String suffix = "";

        public RequiredHintAppender(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public final void apply(@NonNull TextInputLayout input) {
            // With an empty suffix or an input that has no hint, nothing changes.
            if (!TextUtils.isEmpty(suffix) && !TextUtils.isEmpty(input.getHint())) {
                CharSequence normal;
                Object tag;
                // The first call stores the current hint under the tag. Later calls reuse that
                // stored hint, so the suffix is added only once.
                normal = (!TextUtils.isEmpty(suffix) && (tag = input.getTag(hintTagKey)) != null) ?
                        (CharSequence) tag :
                        input.getHint();

                input.setTag(hintTagKey, normal);
                // For example, the hint "Имя" becomes "Имя *", and the tag keeps "Имя" for the
                // next call.
                input.setHint(normal + suffix);
            }
        }

    }

    /**
     * Интерфейс выполнения отправки данных об отзыве.
     */
    public interface PostFeedbackExecutor {

        /**
         * Выполнить отправку данных об отзыве.
         *
         * @param feedback Модель отзыва
         */
        public void execute(Feedback feedback);

    }

    /**
     * Стандартная реализация {@link TextWatcher}, задачей которого является сброс
     * ошибки при изменении состояния текстового поля.
     *
     */
    private final class ErrorClearingWatcher implements TextWatcher {

        private TextInputLayout errorLayout;

        public ErrorClearingWatcher(TextInputLayout errorLayout) {
            this.errorLayout = errorLayout;
        }

        @Override
        public final void afterTextChanged(Editable s) {

        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit blanks the error text of its layout but leaves the error enabled, unlike
            // clearError.
            errorLayout.setError("");
        }

    }

}
