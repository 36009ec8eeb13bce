/*
 * Uploads a picture chosen by content Uri as a form-encoded request body with id, fileName and a
 * Base64 fileUpload field. upload only stores the record id and Uri in fields and starts the
 * request. DataTransferHandler reads those fields when the body is written, and UploadCallback
 * reports the outcome with the same Uri.
 */
package com.privonix.touch.android.api.volo;

import android.net.Uri;
import android.util.Base64;

import com.privonix.touch.android.App;
import com.privonix.touch.android.fragments.BaseFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**Encodes the file and uploads it on server
 */
public class UserAvatarUploader {
	private Uri avatarUri;
	private int recordId;
	private Callback clientCallback;
	private UploadCallback uploadCallback;

	public UserAvatarUploader(BaseFragment fragment, Callback clientCallback){
		this.clientCallback = clientCallback;
		uploadCallback = new UploadCallback(fragment);
	}

	public void upload(int recordId, Uri uri){
		this.recordId = recordId;
		avatarUri = uri;
		VoloRequestHandler.getInstance().uploadUserAvatar(new DataTransferHandler(), uploadCallback);
	}

	private class UploadCallback extends VoloRequestHandler.SimpleCallback<Void , Void> {

		protected UploadCallback(BaseFragment fragment) {
			super(fragment);
		}

		@Override
		public boolean onResponse(Void response, int statusCode, boolean fromCache, Void param){
			super.onResponse(response, statusCode, fromCache, param);
			boolean success = false;
			if (statusCode == 200) {
				success = true;
			}

			// A cached reply is passed on too, with success false unless its status is 200; other
			// non-200 replies are not reported to the client.
			if (success || fromCache) {
				clientCallback.uploaded(success, UserAvatarUploader.this.avatarUri);
			}

			return success;
		}
	};

	private class DataTransferHandler extends RequestBody{

		@Override
		public MediaType contentType(){
			return MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
		}

		@Override
		public void writeTo(BufferedSink bufferedSink) throws IOException {
			OutputStream writer = bufferedSink.outputStream();

			InputStream is = App.getContext().getContentResolver().openInputStream(avatarUri);
			// For record 42 the body starts id=42&fileName=42.png&fileUpload= and the encoded
			// image follows.
			String fileName = recordId + ".png";
			writer.write(("id="+recordId+"&fileName="+fileName+"&fileUpload=").getBytes("UTF-8"));

			// Chunk size is a multiple of 3 (0x30000 = 196608), so each chunk encodes to Base64
			// without padding in the middle; the joined chunks then form one valid Base64 string
			// since each buffer is filled completely before it is encoded.
			byte[] buffer = new byte[0x30000];
			int in;
			int n;
			while ((in = is.read(buffer)) > 0){
				// read may return fewer bytes than asked, so this keeps reading until the buffer
				// is full or the stream ends.
				while (in < buffer.length && (n = is.read(buffer, in, buffer.length - in)) > 0){
					in += n;
				}
				// URL-encoding turns Base64's +, / and = into escapes, since a raw + would be
				// decoded as a space in form data.
				writer.write(URLEncoder.encode(Base64.encodeToString(buffer, 0, in, Base64.NO_WRAP), "UTF-8").getBytes("UTF-8"));
			}

			is.close();
			writer.close();
		}
	};

	public interface Callback {
		void uploaded(boolean success, Uri uri);
	}

}
