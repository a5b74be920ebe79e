/*
 * Placeholder widget that shows one of three states: a loading state (progress bar and text), an
 * empty-result message, or a message with an action button. Each public show method goes through
 * showState, which sets the visibility of the progress bar, message and button. The constructor
 * with attributes first shows the default empty text. It then applies the styled attributes in a
 * fixed order, so later ones override earlier ones. An onButtonClick attribute names a public
 * method on the Context, which is found by reflection on the first click and called with the
 * button.
 */
package ru.weltelor.android.utils.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.weltelor.android.utils.library.R;

/**
 * Специальный элемент представления. Может отображать состояние загрузки, надпись,
 * а также повторный запрос информации, в зависимости от слуяая.
 *
 * <br />
 *
 * Поддерживаемые атрибуты:
 * <li>textLoading - текст для отображения при загрузке.</li>
 * <li>textEmpty - текст относительно того, что информация не найдена.</li>
 * <li>viewMode - в значении 1 принимает в расчет аттрибут textEmpty,<br />
 * а для значения 2 - textLoading.</li>
 * <li>textLabelAppearance - стиль текста сообщения, расположенного в EmptyView.</li>
 *
 */
public class EmptyView extends LinearLayout {

    private Button button;

    private TextView messageView;

    private ProgressBar progressBar;

    /**
     * Defaults come from the loading and empty string resources; the textLoading and textEmpty
     * attributes replace them, and setMode uses them.
     */
    private String loadingText, emptyText;

    public EmptyView(Context context) {
        super(context);
        initViews();
        loadStrings();
        // Without attributes the view starts in the empty state with the default text.
        showEmpty(emptyText);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        loadStrings();
        // This shows the default text. A textEmpty attribute changes emptyText but reaches the
        // screen only through viewMode or a later call.
        showEmpty(emptyText);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EmptyView);

        if (typedArray.hasValue(R.styleable.EmptyView_textLoading)) {
            loadingText = typedArray.getString(R.styleable.EmptyView_textLoading);
        }

        if (typedArray.hasValue(R.styleable.EmptyView_textEmpty)) {
            emptyText = typedArray.getString(R.styleable.EmptyView_textEmpty);
        }

        if (typedArray.hasValue(R.styleable.EmptyView_viewMode)) {
            // Read after the text attributes so setMode shows the custom texts; the default 1 is
            // never used because hasValue was checked.
            setMode(typedArray.getInt(R.styleable.EmptyView_viewMode, 1));
        }

        if (typedArray.hasValue(R.styleable.EmptyView_textLabelAppearance)) {
            setMessageTextAppearance(typedArray.getResourceId(R.styleable.EmptyView_textLabelAppearance, 0));
        }

        // If both appearance attributes are set, this later one wins.
        if (typedArray.hasValue(R.styleable.EmptyView_ev_messageLabelAppearance)) {
            setMessageTextAppearance(typedArray.getResourceId(R.styleable.EmptyView_ev_messageLabelAppearance, 0));
        }

        if (typedArray.hasValue(R.styleable.EmptyView_ev_messageBackground)) {
            int resId = typedArray.getResourceId(R.styleable.EmptyView_ev_messageBackground, 0);
            // A resource id of 0 means the attribute holds a plain color value, so it is read as a
            // color instead.
            if (resId == 0) {
                setMessageBackgroundColor(typedArray
                        .getColor(R.styleable.EmptyView_ev_messageBackground, 0));
            } else {
                setMessageBackgroundResource(resId);
            }
        }

        // Applied after viewMode, so it replaces the text that setMode put in place.
        if (typedArray.hasValue(R.styleable.EmptyView_ev_messageText)) {
            setMessageText(typedArray.getString(R.styleable.EmptyView_ev_messageText));
        }

        if (typedArray.hasValue(R.styleable.EmptyView_ev_messageVisible)) {
            boolean visible = typedArray.getBoolean(R.styleable.EmptyView_ev_messageVisible, true);
            messageView.setVisibility(visible ? VISIBLE : GONE);
        }

        if (typedArray.hasValue(R.styleable.EmptyView_ev_buttonLabelAppearance)) {
            setButtonTextAppearance(typedArray.getResourceId(R.styleable.EmptyView_ev_buttonLabelAppearance, 0));
        }

        if (typedArray.hasValue(R.styleable.EmptyView_ev_buttonBackground)) {
            int resId = typedArray.getResourceId(R.styleable.EmptyView_ev_buttonBackground, 0);
            if (resId == 0) {
                setButtonBackgroundColor(typedArray
                        .getColor(R.styleable.EmptyView_ev_buttonBackground, 0));
            } else {
                setButtonBackgroundResource(resId);
            }
        }

        if (typedArray.hasValue(R.styleable.EmptyView_ev_buttonText)) {
            setButtonText(typedArray.getString(R.styleable.EmptyView_ev_buttonText));
        }

        if (typedArray.hasValue(R.styleable.EmptyView_ev_buttonVisible)) {
            boolean visible = typedArray.getBoolean(R.styleable.EmptyView_ev_buttonVisible, true);
            button.setVisibility(visible ? VISIBLE : GONE);
        }

        if (typedArray.hasValue(R.styleable.EmptyView_ev_onButtonClick)) {
            // A restricted context cannot be used for the reflective call, so the attribute is
            // refused.
            if (getContext().isRestricted()) {
                throw new IllegalStateException();
            }

            final String methodName = typedArray.getString(R.styleable.EmptyView_ev_onButtonClick);
            if (methodName != null) {
                setOnButtonClickListener(new OnClickListener() {

                    private Method method;

                    @Override
                    public void onClick(View v) {
                        if (method == null) {
                            try {
                                // The lookup runs once, on the first click, and its result is
                                // cached. getMethod finds only a public method with a single View
                                // parameter on the context's class.
                                method = getContext().getClass().getMethod(methodName, View.class);
                            } catch (NoSuchMethodException e) {
                                throw new IllegalStateException();
                            }
                        }

                        try {
                            // The button is passed as the View argument. A missing method, an
                            // access failure or an exception thrown inside the method all end in
                            // IllegalStateException.
                            method.invoke(getContext(), button);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException();
                        } catch (InvocationTargetException e) {
                            throw new IllegalStateException();
                        }
                    }

                });
            }
        }

        if (typedArray.hasValue(R.styleable.EmptyView_ev_progressDrawable)) {
            setProgressIndeterminateDrawable(typedArray
                    .getDrawable(R.styleable.EmptyView_ev_progressDrawable));
        }

        if (typedArray.hasValue(R.styleable.EmptyView_ev_progressVisible)) {
            boolean visible = typedArray.getBoolean(R.styleable.EmptyView_ev_progressVisible, true);
            progressBar.setVisibility(visible ? VISIBLE : GONE);
        }

        // The attributes have all been read by here, so the TypedArray is released.
        typedArray.recycle();
    }

    /**
     * Иницилизация элементов предствления.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.empty_view, this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        messageView = (TextView) findViewById(R.id.message);
        button = (Button) findViewById(R.id.button);
    }

    /**
     * Показать состояние.
     *
     */
    private void showState(boolean showProgress, String message,
                           String action, View.OnClickListener actionListener) {
        // An empty or null message hides the text view, and an empty action hides the button.
        progressBar.setVisibility(showProgress ? VISIBLE : GONE);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);
        button.setText(action);
        button.setVisibility(!TextUtils.isEmpty(action) ? VISIBLE : GONE);
        // The listener is always replaced, so a null listener removes any earlier one, including
        // one set from the onButtonClick attribute.
        button.setOnClickListener(actionListener);
    }

    /**
     * Загрузка строк из ресурсов.
     * Данное действие выполняется при иницилизации.
     */
    private void loadStrings() {
        loadingText = getResources().getString(R.string.loading);
        emptyText = getResources().getString(R.string.empty);
    }

    public final void showEmpty(String message) {
        // An empty action hides the button and clears its listener.
        showState(false, message, "", null);
    }

    /**
     * Отобразить состояние, что информация не найдена,
     * совместно с кнопкой, на которую можно нажать.
     *
     * @param message сообщение,
     * @param action текст на кнопке,
     * @param listener обработчик события при нажатии на кнопку
     */
    public final void showEmptyWithAction(String message, String action,
                                          View.OnClickListener listener) {
        showState(false, message, action, listener);
    }

    public final void showLoading(String message) {
        showState(true, message, "", null);
    }

    public void setButtonBackgroundColor(int color) {
        button.setBackgroundColor(color);
    }

    public void setButtonBackgroundResource(int resId) {
        button.setBackgroundResource(resId);
    }

    public void setButtonText(String text) {
        button.setText(text);
    }

    public void setButtonTextAppearance(int resId) {
        button.setTextAppearance(getContext(), resId);
    }

    public void setMessageBackgroundColor(int color) {
        messageView.setBackgroundColor(color);
    }

    public void setMessageBackgroundResource(int resId) {
        messageView.setBackgroundResource(resId);
    }

    public void setMessageText(String text) {
        messageView.setText(text);
    }

    public void setMessageTextAppearance(int resId) {
        messageView.setTextAppearance(getContext(), resId);
    }

    /**
     * Установить режим отображения элемента представления.
     *
     * @param mode 2 - включить загрузку, 1 - показать пустое состояние
     */
    @Deprecated
    public void setMode(int mode) {
        // Mode values other than 1 and 2 are ignored.
        switch (mode) {
            case 2:
                showLoading(loadingText);
                break;
            case 1:
                showEmpty(emptyText);
                break;
        }
    }

    public void setOnButtonClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setProgressIndeterminateDrawable(Drawable d) {
        progressBar.setIndeterminateDrawable(d);
    }

}
