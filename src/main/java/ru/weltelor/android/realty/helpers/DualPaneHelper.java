package ru.weltelor.android.realty.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import ru.weltelor.android.realty.r74.R;

/**
 * Класс содержит состояние двухпанельности. Если результат {@link DualPaneHelper#refresh()} говорит об изменении,
 * рекомендуется перестраивать макет приложения.
 * 
 */
public final class DualPaneHelper {

    /**
     * Starts false, so the first refresh in the constructor reports a change whenever the layout
     * is dual.
     */
    public boolean dualPane;
    public boolean enabled;

    private Context context;

    public DualPaneHelper(final Context context) {
	this.context = context;
	// Enabled before the first refresh; otherwise dualPane would always come out false.
	this.enabled = true;
	refresh();
    }

    /**
     * True when either screen side reaches the minimum width; always false below Android 2.3.
     */
    public static boolean isDualPaneScreen(Context context) {
	boolean result = false;
	
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    int min = context.getResources().getDimensionPixelSize(R.dimen.dual_pane_min_width);
	    
	    // Checks both sides, so the result does not depend on the current orientation.
	    result = metrics.widthPixels >= min || metrics.heightPixels >= min;
	}
	
	return result;
    }

    /**
     * Проверяет, нужно ли менять состояние двухпанельности.
     * 
     * @return true, если значение {@link DualPaneHelper#dualPane} изменилось, иначе false
     */
    public final boolean refresh() {
	boolean changed = false;

	Resources resources = context.getResources();
	boolean dual = false;

	// В Android 3.2 и выше проверяем значение из ресурсов.
	// В более старых версиях нужно вычислить, вмещается ли все на эране.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
	    int min = resources.getDimensionPixelSize(R.dimen.dual_pane_min_width);
	    DisplayMetrics metrics = resources.getDisplayMetrics();

	    // Проверяем только по ширине.
	    dual = metrics.widthPixels >= min;
	}

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	    dual = resources.getBoolean(R.bool.dual_pane);
	}

	// Turning enabled off forces single pane whatever the screen allows.
	boolean dualEnabled = enabled && dual;

	if (dualEnabled != dualPane) {
	    changed = true;
	    dualPane = dualEnabled;
	}

	return changed;
    }
}
