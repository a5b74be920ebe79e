package ru.weltelor.android.realty.ui.contract;

import ru.weltelor.android.utils.library.progress.ProgressViewHolder;

/**
 * Implemented by a host that owns a shared progress indicator.
 */
public interface ProgressHost {

	ProgressViewHolder getProgress();
}
