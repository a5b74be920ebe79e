/*
 * LinearLayout that hands a phone number to the dialer when an item view is clicked. Each
 * clickable item must carry a ViewHolder as its tag. The click handler reads the number text
 * through that tag and sends it as a tel: URI with ACTION_DIAL. A CallListener can be stored
 * through its setter.
 */
package ru.weltelor.android.realty.ui.views;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.weltelor.android.realty.r74.R;

/**
 * Кастомное представление для отображения и интерактивной работы с блоком телефонов
 */
public class PhonesView extends LinearLayout implements View.OnClickListener {
	private CallListener listener;

	public PhonesView(Context context) {
        super(context);
    }

	public PhonesView(Context context, AttributeSet attrs) {
        super(context, attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PhonesView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	/**
	 * Finds the content, title, phone and description children of an item view once. The click
	 * handler then reaches the phone text through the view's tag instead of searching again.
	 */
	public final class ViewHolder {
        public View contentView;
		public TextView titleView;
        public TextView phoneView;
        public TextView descriptionView;
        
        public ViewHolder(View contentView) {
            this.contentView = contentView.findViewById(R.id.content_view);
            this.titleView = (TextView) contentView.findViewById(android.support.design.R.id.title);
            this.phoneView = (TextView) contentView.findViewById(R.id.phone);
            this.descriptionView = (TextView) contentView.findViewById(R.id.description);
        }
    }
	
	/**
	 * Открывает набор выбранного телефона.
	 */
	@Override
	public void onClick(View v) {
		// Precondition: the clicked view's tag is a ViewHolder whose phoneView was found.
		// Otherwise the cast or the text read throws.
		String phone = ((ViewHolder) v.getTag()).phoneView.getText().toString();
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));

		// When no installed app handles the dial intent, the exception is swallowed and the click
		// has no effect.
		try {
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {}
	}
	
	/**
	 * Устанавливает слушателя для представления.
	 * 
	 * @param listener
	 */
	public void setCallListener(CallListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Слушатель звонков.
	 */
	public interface CallListener {
	}
}
