package ru.weltelor.android.utils.library.authorization.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.weltelor.android.utils.library.ConnectivityChecker;
import ru.weltelor.android.utils.library.DisplayUtils;
import ru.weltelor.android.utils.library.R;
import ru.weltelor.android.utils.library.api.response.StatusException;
import ru.weltelor.android.utils.library.authorization.api.AuthException;
import ru.weltelor.android.utils.library.authorization.model.AuthorizationManager;
import ru.weltelor.android.utils.library.authorization.model.ExtendedProfile;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * View-объект с формой авторизации.
 */
public class AuthView extends LinearLayout implements View.OnClickListener, TextView.OnEditorActionListener {


    /**
     * Поле ввода адреса электронной почты.
     */
    private EditText emailField;

    /**
     * Поле ввода пароля.
     */
    private EditText passwordField;

    /**
     * Кнопка отмены авторизации.
     */
    private Button cancelButton;

    /**
     * Кнопка авторизации.
     */
    private Button loginButton;

    /**
     * Сообщения о состоянии процесса авторизации.
     */
    private TextView messageLabel;

    /**
     * Индикатор процесса авторизации.
     */
    private ProgressBar progressBar;

    /**
     * Надпись-ссылка на регистрацию.
     */
    private TextView registerLabel;

    /**
     * Надпись-ссылка на восстановление пароля.
     */
    private TextView forgotLabel;

    /**
     * Заголовок вьюхи.
     */
    private TextView headerLabel;

    /**
     * Ссылка на сервис регистрации.
     */
    private String registerUrl = "";

    /**
     * Ссылка на сервис восстановления пароля.
     */
    private String forgotUrl = "";

    /**
     * Проверяет наличие интернета.
     */
    private ConnectivityChecker connectionChecker;

    /**
     * Подписка на запрос авторизации. Может потребоваться для его отмены.
     */
    private Subscription subscription;

    /**
     * Объект для отслеживания авторизованного пользователя.
     */
    private AuthorizationManager authManager;

    /**
     * Признак того, что поле ввода почты уже заполнено данными из менеджера авторизации.
     * Предотвращает повторное заполнение и сброс введенной пользователем информации.
     */
    private boolean credentialsFilled = false;

    /**
     * Слушатель события авторизации.
     */
    private LoginListener loginListener;

    /**
     * Слушатель нажатия кнопки отмены авторизации.
     */
    private CancelButtonListener cancelListener;

    /**
     * Слушатель события неподдерживаемой версии.
     */
    private UnsupportedVersionListener unsupportedVersionListener;

    /**
     * Идентификатор ресурса с разметкой.
     */
    private int layoutResId = R.layout.authorization_form;

    /**
     * Идентификатор ресурса с разметкой в альбомном режиме.
     */
    private int landscapeLayoutResId = 0;

    // --- Инициализация и завершение работы ---

    /**
     * Вызывает конструктор из суперкласса и обеспечивает первичную настройку.
     * @param context контекст
     */
    public AuthView(final Context context) {
        this(context, null);
    }

    /**
     * Вызывает конструктор из суперкласса и обеспечивает первичную настройку.
     * @param context контекст
     * @param attrs аттрибуты
     */
    public AuthView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The TypedArray must be recycled after use; that happens below, after the layout is
        // inflated.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AuthView);
        if (attributes.hasValue(R.styleable.AuthView_av_layoutResId)) {
            // The default form layout is kept unless the attribute is set.
            layoutResId = attributes.getResourceId(R.styleable.AuthView_av_layoutResId, layoutResId);
        }
        if (attributes.hasValue(R.styleable.AuthView_av_landscapeLayoutResId)) {
            // 0 means no landscape layout; onConfigurationChanged then does nothing.
            landscapeLayoutResId = attributes.getResourceId(R.styleable.AuthView_av_landscapeLayoutResId, 0);
        }

        // The landscape layout is used only when it is given and the screen is in landscape at
        // creation time.
        boolean landscapeResExists = landscapeLayoutResId != 0;
        int resourceId = landscapeResExists && DisplayUtils.isLandscape(getResources().getConfiguration())
                ? landscapeLayoutResId : layoutResId;

        inflateLayout(context, resourceId);
        attributes.recycle();

        // The checker is created after the layout, with 0 as its second argument.
        connectionChecker = new ConnectivityChecker(getContext(), 0);
    }

    /**
     * Устанавливает в соответствующее представление адрес электронной почты.
     */
    private void fillEmailFromManager() {
        // Fills the email only once; otherwise every time the window becomes visible the user's
        // typed email would be replaced.
        if (authManager != null && !credentialsFilled) {
            // The email comes from the manager's storage; nothing here checks whether it is empty.
            emailField.setText(authManager.storage.getLastEmail());
            credentialsFilled = true;
        }
    }

    /**
     * Распаковывает данные формы в указанную разметку.
     * @param context контекст
     * @param resId идентификатор ресурса с разметкой
     */
    private void inflateLayout(final Context context, final int resId) {
        // The layout is inflated into this view, so any earlier child views must be removed first
        // or there would be two forms.
        LayoutInflater.from(context).inflate(resId, this);

        // Every lookup below assumes the layout has all these ids; a missing one gives null and
        // fails when the listener is attached.
        headerLabel = (TextView) findViewById(R.id.auth_header_label);
        cancelButton = (Button) findViewById(R.id.btn_auth_cancel);
        loginButton = (Button) findViewById(R.id.btn_auth_login);
        emailField = (EditText) findViewById(R.id.et_auth_email);
        passwordField = (EditText) findViewById(R.id.et_auth_password);
        registerLabel = (TextView) findViewById(R.id.tv_auth_registration);
        forgotLabel = (TextView) findViewById(R.id.tv_auth_forgot);
        messageLabel = (TextView) findViewById(R.id.tv_auth_message);
        progressBar = (ProgressBar) findViewById(R.id.auth_progress);

        loginButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        registerLabel.setOnClickListener(this);
        forgotLabel.setOnClickListener(this);
        // Only the password field handles the keyboard action, so pressing enter there can start
        // login.
        passwordField.setOnEditorActionListener(this);

        // The links stay hidden until a URL is set, and the URL setters must run again after each
        // inflation.
        registerLabel.setVisibility(GONE);
        forgotLabel.setVisibility(GONE);
        progressBar.setVisibility(GONE);
    }

    /**
     * Показывает сообщение с текстом о состоянии процесса авторизации и разблокирует форму.
     * @param messageRes текст сообщения; если пуст, сообщение скрывается
     */
    private void showMessage(final String messageRes) {
        // This ends loading: it hides the progress bar and unlocks the form, so it runs both on
        // success and on error.
        progressBar.setVisibility(GONE);

        // An empty or null text hides the label; the success path passes "" to clear the loading
        // message.
        if (!TextUtils.isEmpty(messageRes)) {
            messageLabel.setVisibility(VISIBLE);
            messageLabel.setText(messageRes);
        } else {
            messageLabel.setVisibility(GONE);
        }

        emailField.setEnabled(true);
        passwordField.setEnabled(true);
        cancelButton.setEnabled(true);
        loginButton.setEnabled(true);
    }

    /**
     * Осуществляет попытку авторизации.
     */
    private void attemptLogin() {
        // Both fields must be non-empty; whitespace alone counts as filled.
        boolean isFormFilled = !TextUtils.isEmpty(emailField.getText()) && !TextUtils.isEmpty(passwordField.getText());
        if (!isFormFilled) {
            showMessage(getResources().getString(R.string.auth_error_fields));
        } else {
            // Checks the connection before showing the loading state, so the form never locks up
            // while offline.
            if (!connectionChecker.isOnline()) {
                showMessage(getResources().getString(R.string.offline));
            } else {
                // Locks the form before the request starts, so a second click cannot send a second
                // request.
                setLoadingState();
                // authManager is not checked here; it must be set before the user can log in.
                subscription = authManager.login(emailField.getText().toString(), passwordField.getText().toString()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(getAuthSubscriber());
            }
        }
    }

    /**
     * Показывает, что запрос на авторизацию в данный момент не выполняется.
     * @return true, если подписки нет или она уже отменена
     */
    private boolean isIdle() {
        // A null subscription means no request was ever started or it was cleared when the window
        // was hidden.
        return subscription == null || subscription.isUnsubscribed();
    }

    /**
     * Устанавливает состояние загрузки данных.
     */
    private void setLoadingState() {
        // The exact reverse of showMessage; both must enable and disable the same set of controls.
        progressBar.setVisibility(VISIBLE);
        messageLabel.setVisibility(VISIBLE);
        messageLabel.setText(R.string.auth_login_process);
        emailField.setEnabled(false);
        passwordField.setEnabled(false);
        cancelButton.setEnabled(false);
        loginButton.setEnabled(false);
    }

    /**
     * Возвращает подписчика на результат авторизации пользователя.
     * @return подписчик на результат
     */
    private Subscriber<ExtendedProfile> getAuthSubscriber() {
        return new Subscriber<ExtendedProfile>() {

            @Override
            public final void onNext(final ExtendedProfile t) {
                // Unlocks the form and hides the message before telling the listener about the
                // login.
                showMessage("");
                if (loginListener != null) {
                    loginListener.onLogin();
                }
            }

            @Override
            public final void onError(final Throwable e) {
                final String messageRes;
                // Only AuthException maps its status code to a specific message; all other errors
                // get a general text.
                if (e instanceof AuthException) {
                    AuthException authException = (AuthException) e;
                    // The status code of AuthException is used; an exception made from an error
                    // code has status code 0.
                    messageRes = getResources().getString(AuthorizationManager.getErrorMessageRes(authException.statusCode));
                } else if (e instanceof StatusException) {
                    // Any StatusException is shown to the user as the service being unavailable.
                    messageRes = getResources().getString(R.string.auth_error_service_unavailable);
                } else {
                    messageRes = getResources().getString(R.string.auth_error_unknown);
                }
                // Every error path ends here, so the form is always unlocked again after a
                // failure.
                showMessage(messageRes);
            }

            @Override
            public final void onCompleted() {
            }
        };
    }

    /**
     * Вызывается при нажатии на кнопки компоновки.
     * @param view вью, на которой произошло событие
     */
    @Override
    public void onClick(final View view) {
        int id = view.getId();
        // This branch does nothing, so cancelListener is stored but never called from this class.
        if (id == R.id.btn_auth_cancel) {
            // нажатие кнопки отмены здесь не обрабатывается
        } else if (id == R.id.btn_auth_login) {
            attemptLogin();
        } else if (id == R.id.tv_auth_registration) {
            // The links do nothing while a request is running.
            if (isIdle()) {
                // An empty URL keeps the label hidden, so it cannot be clicked here with no
                // address set.
                Uri registerUri = Uri.parse(registerUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, registerUri);
                getContext().startActivity(intent);
            }
        } else if (id == R.id.tv_auth_forgot) {
            if (isIdle()) {
                Uri forgotUri = Uri.parse(forgotUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, forgotUri);
                getContext().startActivity(intent);
            }
        }
    }


    /**
     * Вызывается при изменении конфигурации экрана.
     * @param newConfig новая конфигурация
     */
    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        /*
         * Если указан вариант разметки для ландшафтного режима:
         * 1. Временно сохраняем содержимое полей ввода, фокус и выделение.
         * 2. Очищаем все экранные эл-ты.
         * 3. Заново распаковываем разметку.
         * 4. Восстанавливаем содержимое полей ввода, фокус и выделение.
         */
        if (landscapeLayoutResId != 0) {
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();
            String message = messageLabel.getText().toString();

            // Focus is read before the views are removed, since the new fields do not have it.
            boolean emailFocused = emailField.hasFocus();
            boolean passwordFocused = passwordField.hasFocus();

            CursorState cursorState = new CursorState();
            if (emailFocused) {
                cursorState.saveSelection(emailField);
            } else if (passwordFocused) {
                cursorState.saveSelection(passwordField);
            }

            // Old views must go before inflating again, otherwise inflateLayout adds a second form
            // to this view.
            removeAllViews();
            boolean resourceMatchesRatio = DisplayUtils.isLandscape(newConfig);
            // The new configuration decides the layout, not the one seen at creation time.
            int resourceId = resourceMatchesRatio ? landscapeLayoutResId : layoutResId;
            inflateLayout(getContext(), resourceId);

            emailField.setText(email);
            passwordField.setText(password);
            messageLabel.setText(message);
            // Called again because the new layout hides both links by default.
            setRegisterUrl(registerUrl);
            setForgotUrl(forgotUrl);

            // Focus is restored after the text is set, since the selection is checked against the
            // length of the new text.
            if (emailFocused) {
                emailField.requestFocus();
                cursorState.restoreSelection(emailField);
            } else if (passwordFocused) {
                passwordField.requestFocus();
                cursorState.restoreSelection(passwordField);
            }

            // If a request is still running the new form is locked again, since inflateLayout
            // leaves it enabled.
            if (!isIdle()) {
                setLoadingState();
            }
        }
    }

    /**
     * Вызывается при нажатии кнопки "Ввод" на клавиатуре.
     * @param view вьюха, на которой сработало событие
     * @param actionId код действия на клавиатуре
     * @param event событие нажатия
     * @return признак того, что событие обработано
     */
    @Override
    public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
        boolean result = false;
        String loginActionLabel = getResources().getString(R.string.auth_btn_login);
        // getImeActionLabel is null when the layout sets no action label.
        CharSequence imeActionLabel = view.getImeActionLabel();
        String activityActionLabel = imeActionLabel == null ? null : imeActionLabel.toString();
        // Login starts when the key has no label or its label equals the login button text, and
        // not for the previous action.
        if (actionId != EditorInfo.IME_ACTION_PREVIOUS
                && (activityActionLabel == null || loginActionLabel.equals(activityActionLabel))) {
            attemptLogin();
            result = true;
        }
        return result;
    }


    /**
     * Выполняет восстановление данных.
     * @param state состояние
     */
    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // A state from another class goes to the parent unchanged, so the flag keeps its current
        // value.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            // Restoring the flag stops a recreated view from overwriting the user's input with the
            // stored email.
            credentialsFilled = savedState.credentialsFilled;
        }
    }

    /**
     * Сохряняет данные элемента.
     * @return состояние
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Only the flag is saved here; the field contents are left to the child views' own state.
        savedState.credentialsFilled = credentialsFilled;
        return savedState;
    }

    /**
     * Обработчик изменения видимости окна.
     * @param visibility новая видимость окна (VISIBLE, INVISIBLE или GONE)
     */
    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);

        switch (visibility) {
            case VISIBLE:
                // The email may be filled only now, if the manager was set while the window was
                // hidden.
                fillEmailFromManager();
                break;

            case GONE:
                // A request still running when the window goes away is cancelled in both the
                // subscription and the session, and the form is unlocked.
                if (authManager != null && !isIdle()) {
                    subscription.unsubscribe();
                    authManager.cancel();
                    showMessage("");
                }
                // Cleared in every case, so isIdle is true when the window comes back.
                subscription = null;
                break;

            default:
                break;
        }
    }

    /**
     * Устанавливает менеджер авторизации.
     * @param authManager менеджер авторизации
     */
    public void setAuthorizationManager(final AuthorizationManager authManager) {
        this.authManager = authManager;
        // Fills at once only if visible; otherwise onWindowVisibilityChanged does it later.
        if (getWindowVisibility() == VISIBLE) {
            fillEmailFromManager();
        }
    }

    /**
     * Устанавливает адрес сервиса восстановления пароля.
     * @param forgotUrl адрес сервиса восстановления пароля
     */
    public void setForgotUrl(final String forgotUrl) {
        this.forgotUrl = forgotUrl;
        // The label is shown only when the URL is not empty, and an empty URL hides it again.
        forgotLabel.setVisibility(TextUtils.isEmpty(forgotUrl) ? GONE : VISIBLE);
    }

    /**
     * Устанавливает слушатель события авторизации пользователя.
     * @param loginListener слушатель события авторизации пользователя
     */
    public void setLoginListener(final LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    /**
     * Устанавливает слушатель нажатия кнопки отмены авторизации.
     * @param cancelListener слушатель нажатия кнопки отмены авторизации.
     */
    public void setCancelButtonClickListener(final CancelButtonListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Устанавливает слушатель события неподдерживаемой версии.
     * @param unsupportedVersionListener слушатель события неподдерживаемой версии
     */
    public void setUnsupportedVersionListener(final UnsupportedVersionListener unsupportedVersionListener) {
        this.unsupportedVersionListener = unsupportedVersionListener;
    }

    /**
     * Устанавливает адрес сервиса регистрации нового пользователя.
     * @param registerUrl адрес сервиса регистрации нового пользователя
     */
    public void setRegisterUrl(final String registerUrl) {
        this.registerUrl = registerUrl;
        // An empty or null URL hides the registration link.
        registerLabel.setVisibility(TextUtils.isEmpty(registerUrl) ? GONE : VISIBLE);
    }

    /**
     * Слушатель события авторизации пользователя.
     */
    public interface LoginListener {

        /**
         * Вызывается, когда пользователь успешно авторизовался в системе и загрузил данные своего профиля.
         */
        void onLogin();
    }

    /**
     * Слушатель нажатия кнопки отмены авторизации.
     */
    public interface CancelButtonListener {
    }

    /**
     * Слушатель события неподдерживаемой версии.
     */
    public interface UnsupportedVersionListener {
    }

    /**
     * Хранит положение курсора в поле ввода на время пересоздания разметки.
     */
    private static final class CursorState {

        /**
         * Позиция начала выделения в поле ввода.
         */
        private int selectionStart = -1;

        /**
         * Позиция конца выделения в поле ввода.
         */
        private int selectionEnd = -1;

        /**
         * Сохраняет текущее состояние курсора.
         * @param editText поле ввода, из которого сохраняется позиция курсора
         */
        public void saveSelection(final EditText editText) {
            selectionStart = editText.getSelectionStart();
            selectionEnd = editText.getSelectionEnd();
        }

        /**
         * Восстанавливает ранее сохраненное положение курсора.
         * @param editText поле ввода, в которое восстанавливается позиция курсора
         */
        public void restoreSelection(final EditText editText) {
            // -1 means nothing was saved; a reversed range is skipped as well.
            boolean hasValidSelection = selectionStart >= 0 && selectionEnd >= 0 && selectionStart <= selectionEnd;
            if (hasValidSelection) {
                int length = editText.length();
                // The text can change between save and restore, and setSelection past its length
                // would throw.
                boolean canBeSet = selectionStart <= length && selectionEnd <= length;
                if (canBeSet) {
                    editText.setSelection(selectionStart, selectionEnd);
                }
            }
        }
    }

    /**
     * Дополнительные данные для сохранения состояния объекта.
     */
    public static class SavedState extends BaseSavedState {

        /**
         * Вспомогательное поле для создания объекта из набора байт.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        /**
         * Признак того, что поле ввода почты уже заполнено данными из менеджера авторизации.
         */
        boolean credentialsFilled;

        /**
         * Создает данные для сохранения данных объекта в сохраненное состояние.
         * @param superState сохраненное состояние из суперкласса
         */
        SavedState(final Parcelable superState) {
            super(superState);
        }

        /**
         * Восстанавливает состояние из набора байт.
         * @param in входящие данные в виде набора байт
         */
        SavedState(final Parcel in) {
            super(in);
            // Must be read in the same order and form as writeToParcel writes: after the parent
            // data, as an int where 0 means false.
            credentialsFilled = in.readInt() != 0;
        }

        /**
         * Сохраняет данные для последующего восстановления.
         * @param out объект, в который сохраняется состояние
         * @param flags дополнительные флаги
         */
        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            // Written as an int because the flag is read back with readInt, where any nonzero
            // value means true.
            out.writeInt(credentialsFilled ? 1 : 0);
        }
    }

}
