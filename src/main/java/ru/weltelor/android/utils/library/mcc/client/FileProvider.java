/*
 * Supplies a File to callers through a single getFile method.
 */
package ru.weltelor.android.utils.library.mcc.client;

import java.io.File;

/**
 * Поставщик файла.
 * 
 */
public interface FileProvider {
	public File getFile();
}
