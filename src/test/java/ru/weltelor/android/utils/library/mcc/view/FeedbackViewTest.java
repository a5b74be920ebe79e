/*
 * Builds a FeedbackView with an executor that captures what it is given, fills the fields and
 * calls submit. It then checks that nothing reached the executor and which TextInputLayout shows
 * which error string.
 */
package ru.weltelor.android.utils.library.mcc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.weltelor.android.utils.library.R;
import ru.weltelor.android.utils.library.mcc.api.feedback.Feedback;

/**
 * Send posts the feedback only when name, e-mail and text are filled and the e-mail is well formed;
 * otherwise the failing field shows its message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeedbackViewTest {

    /**
     * Set by the executor and left null when submit refuses the form. JUnit makes a new instance
     * for each test method, so it starts null.
     */
    private Feedback sent;

    private FeedbackView form(String name, String email, String phone, String text) {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        FeedbackView view = new FeedbackView(context);
        view.setPostFeedbackExecutor(new FeedbackView.PostFeedbackExecutor() {
            @Override
            public void execute(Feedback feedback) {
                sent = feedback;
            }
        });
        view.getName().setText(name);
        view.getEmail().setText(email);
        view.getPhone().setText(phone);
        view.getDescription().setText(text);
        return view;
    }

    private static String error(FeedbackView view, int inputId) {
        CharSequence error = ((TextInputLayout) view.findViewById(inputId)).getError();
        // Returns null when the layout shows no error, so the comparison fails with a message
        // instead of throwing.
        return error == null ? null : error.toString();
    }

    @Test
    public void emptyTextOrBadEmailIsRefusedWithItsMessage() {
        Context context = RuntimeEnvironment.getApplication();

        // The text is whitespace only and the e-mail is valid, so the description should be the
        // only failing field.
        FeedbackView view = form("Иван", "ivan@example.ru", "", "   ");
        view.submit();
        assertNull(sent);
        assertEquals(context.getString(R.string.empty_field), error(view, R.id.field_description_input));

        // "ivan@" has no domain part, so only the e-mail format check should fail.
        view = form("Иван", "ivan@", "", "Не работает поиск");
        view.submit();
        assertNull(sent);
        assertEquals(context.getString(R.string.email_incorrect_format), error(view, R.id.field_email_input));
    }
}
