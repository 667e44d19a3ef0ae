/*
 * Wraps a form key and an existing regular file for upload. The constructor rejects null,
 * directories and missing paths, so HttpClient can later read the file name and open a fresh
 * stream each time it writes a multipart body.
 */
package jp.co.renbezo.jml.net;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * ファイルパラメータ
 *
 */
public class FileParam extends HttpParam {

	/**
	 * ファイル
	 */
	private final File file;

	/**
	 * コンストラクタ
	 *
	 * @param key キー
	 * @param file ファイル
	 */
	public FileParam(String key, File file) throws Exception {

		super(key);

		if (file == null) {
			throw new IllegalArgumentException("ファイルがNULLです。");
		}

		// Directories are checked before existence, so a directory path fails with its own message
		// rather than passing the existence test.
		if (file.isDirectory()) {
			throw new Exception("ディレクトリを指定しております。");
		}

		if (file.exists() == false) {
			throw new Exception("ファイルが存在しません。");
		}

		this.file = file;
	}

	/**
	 * ファイル名を取得
	 *
	 * @return ファイル名
	 */
	public String getFileName() {
		return file != null ? file.getName() : null;
	}

	/**
	 * InputStreamを開く
	 *
	 * @return InputStream
	 */
	public FileInputStream openStream() {
		FileInputStream iStream = null;
		if (file != null) {
			String path = file.getPath();
			if (!path.isEmpty()) {
				try {
					iStream = new FileInputStream(path);
				} catch (FileNotFoundException e) {
					Log.e(getClass().getSimpleName(), e.getMessage());
					e.printStackTrace();
				}
			}
		}
		// Null when the file cannot be opened, after logging; the multipart writer then sends the
		// part headers with no bytes.
		return iStream;
	}
}
