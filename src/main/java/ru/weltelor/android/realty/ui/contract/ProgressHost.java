/*
 * Exposes a FilePicker through the getter getProgress.
 */
package ru.weltelor.android.realty.ui.contract;

import ru.weltelor.android.utils.library.filepick.FilePicker;

public interface ProgressHost {

	FilePicker getProgress();
}
