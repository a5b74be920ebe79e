/*
 * Entry points for uploading and deleting files on the server. Each method builds its request
 * object and runs it through the shared client; uploads also return the server's description of
 * the stored file.
 */
package ru.weltelor.android.utils.library.mcc.api.file;

import android.support.annotation.NonNull;

import java.io.File;

import ru.weltelor.android.utils.library.api.ApiClient;
import ru.weltelor.android.utils.library.api.BaseApi;
import ru.weltelor.android.utils.library.api.request.RequestListener;
import ru.weltelor.android.utils.library.api.response.SimpleResponse;
import ru.weltelor.android.utils.library.mcc.api.file.request.DeleteFileRequest;
import ru.weltelor.android.utils.library.mcc.api.file.request.UploadFileRequest;
import ru.weltelor.android.utils.library.mcc.api.file.response.ResponseUpload;

public final class FileApi extends BaseApi
{
	/**
	 * Public and not final, but the request classes copy it into their own static URL constants
	 * when they load, so a change made after that point does not reach them.
	 */
	public static String BASE_URL = "https://service.example/api/files/";

	public FileApi(@NonNull ApiClient client)
	{
		super(client);
	}

	/**
	 * The listener is passed to executeWithListener. The return value is the FileInfo parsed by
	 * ResponseUpload, which keeps its empty defaults when the server reports an error.
	 */
	public final FileInfo uploadFile(int type, String uuid, File file, RequestListener listener) throws Exception
	{
		final String version = "1";
		UploadFileRequest request = new UploadFileRequest(version, type, uuid, file, "Mcc_File_Upload");

		return client.executeWithListener(request, ResponseUpload.class, listener).file;
	}

	/**
	 * Identifies the file by both key and uuid. The SimpleResponse is not returned.
	 */
	public final void deleteFile(String key, String uuid) throws Exception
	{
		final String version = "1";
		DeleteFileRequest request = new DeleteFileRequest(version, key, uuid, "Mcc_File_Delete");

		client.execute(request, SimpleResponse.class);
	}
}
