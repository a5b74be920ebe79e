/*
 * Inflates a note layout into this LinearLayout and exposes the text of its single label. The
 * attribute-set constructor also reads the NoteView styleable: index 1 sets clickability and index
 * 0 sets a background resource, each applied only when the attribute is present.
 */
package ru.weltelor.android.realty.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.weltelor.android.realty.r74.R;

/**
 * Кастомное представление для отображения блока note
 */
public class NoteView extends LinearLayout {
	private TextView label;
	
	public NoteView(Context context) {
        super(context, null);
        inflateLayout();
    }

	public NoteView(Context context, AttributeSet attrs) {
		super(context, attrs);

        inflateLayout();

        // The one-argument constructor skips this block, so code-created notes keep the default
        // background and clickability.
        TypedArray itemTypedArray = context.obtainStyledAttributes(attrs, R.styleable.NoteView);
        if (itemTypedArray.hasValue(1)) setClickable(itemTypedArray.getBoolean(1, false));
        if (itemTypedArray.hasValue(0)) setBackgroundResource(itemTypedArray.getResourceId(0, 0));
        // Recycled after both reads, because a TypedArray must not be used once it is recycled.
        itemTypedArray.recycle();
	}

    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.common_note, this);
        // getText and setText rely on this lookup, which is why both constructors inflate first.
        label = (TextView) findViewById(R.id.note_label);
    }

    public String getText() {
        return label.getText().toString();
    }

    public void setText(String text) {
        label.setText(text);
    }
}
