/*
 * Singleton that stores Serializable models as Java-serialized files in the app's files directory,
 * one file per name, through a private handler whose read, write and delete are synchronized on
 * that handler. The login result and login request use fixed file names, while saveModel, getModel
 * and deleteModel take any name. A user counts as logged in whenever a login result can be read
 * back.
 */
package com.privonix.touch.android;

import com.privonix.touch.android.api.volo.apimodels.LoginRequest;
import com.privonix.touch.android.api.volo.apimodels.LoginResult;
import com.privonix.touch.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class GlobalData {
	
	private static final String FILE_LOGIN_RESULT = "loginResult";
	private static final String FILE_LOGIN_REQUEST = "loginRequest";
	private static GlobalData instance;
	private final ModelWriteReadHandler modelWriteReadHandler = new ModelWriteReadHandler();

	private GlobalData() {
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public synchronized static GlobalData getInstance() {
		if (instance == null) {
			instance = new GlobalData();
		}
		return instance;
	}
	
	public void saveLogin(LoginResult loginResult) {
		modelWriteReadHandler.write(FILE_LOGIN_RESULT, loginResult);
	}
	
	/**
	 * Returns null when no file exists or it cannot be deserialized; in the second case the file
	 * is also deleted.
	 */
	public LoginResult getLoginData() {
		return (LoginResult) modelWriteReadHandler.read(FILE_LOGIN_RESULT);
	}
	
	public void removeLoginData() {
		modelWriteReadHandler.delete(FILE_LOGIN_RESULT);
	}
	
	/**
	 * Reads and deserializes the file on every call, so an unreadable login file makes this return
	 * false and removes the file.
	 */
	public boolean isUserLoggedIn() {
		return getLoginData() != null;
	}
	
	public void saveLoginRequest(LoginRequest request) {
		modelWriteReadHandler.write(FILE_LOGIN_REQUEST, request);
	}
	
	public LoginRequest getLoginRequest() {
		return (LoginRequest) modelWriteReadHandler.read(FILE_LOGIN_REQUEST);
	}
	
	public void deleteLoginRequest() {
		modelWriteReadHandler.delete(FILE_LOGIN_REQUEST);
	}
	
	public void saveModel(final String fileName, Serializable model) {
		modelWriteReadHandler.write(fileName, model);
	}
	
	public void deleteModel(final String fileName) {
		modelWriteReadHandler.delete(fileName);
	}
	
	/**
	 * The cast is unchecked, so a type mismatch surfaces as a ClassCastException at the caller's
	 * assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	public <M extends Serializable> M getModel(final String fileName) {
		return (M) modelWriteReadHandler.read(fileName);
	}
	
	private class ModelWriteReadHandler {

		public synchronized Serializable read(final String fileName) {
			Serializable ret = null;
			File file = new File(App.getContext().getFilesDir(), fileName);
			if (file.exists()) {
				FileInputStream fis = null;
				ObjectInputStream ois = null;
				try {
					fis = new FileInputStream(file);
					ois = new ObjectInputStream(fis);
					ret = (Serializable) ois.readObject();
				} catch (Throwable e) {
					// A file that cannot be read back is discarded
					file.delete();
				}
				Utils.closeStream(fis);
				Utils.closeStream(ois);
			}
			return ret;
		}

		public synchronized void write(final String fileName, Serializable model) {
			File file = new File(App.getContext().getFilesDir(), fileName);
			// The old file is deleted first, so the previous model is gone even if the new write
			// fails.
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream fileOutputStream = null;
			ObjectOutputStream objectOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(file);
				objectOutputStream = new ObjectOutputStream(fileOutputStream);
				objectOutputStream.writeObject(model);
			} catch (Throwable e) {
				// Any failure, such as a model whose fields are not serializable, is rethrown as
				// an unchecked Error wrapping the cause.
				Error error = new Error(e);
				error.fillInStackTrace();
				throw error;
			}
			Utils.closeStream(fileOutputStream);
			Utils.closeStream(objectOutputStream);
		}
		
		public synchronized void delete(final String fileName) {
			File file = new File(App.getContext().getFilesDir(), fileName);
			if (file.exists()) {
				file.delete();
			}
		}

	}

}
