/*
 * Holds per-id selection flags and the last id; the map starts as null.
 */
package ru.weltelor.android.realty.model.objects;

import java.util.HashMap;

public class SelectionState {

	public HashMap<Long, Boolean> selected;
	public long lastId;
	
}
