/*
 * Encrypts and decrypts byte arrays with Triple DES (DESede) in CBC mode with PKCS5 padding. init
 * turns a hex IV and a hex key into the IvParameterSpec and SecretKeySpec fields. encrypt and
 * decrypt both go through doCipher, which builds a fresh Cipher from those fields on every call.
 * init must have returned true before either is used, because doCipher reads the fields that init
 * sets.
 */
package jp.co.renbezo.jml.data;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.renbezo.jml.util.DebugLog;

/**
 * DES暗号器
 *
 */
public class DesCipher {

	private SecretKeySpec secretKey;
	private IvParameterSpec ivSpec;

	/** DES暗号でのアルゴリズムの種類 */
	private String algorithm = "DESede";
	/** DES暗号での変換方法 */
	private String transformation = "DESede/CBC/PKCS5Padding";

	/**
	 * Returns false when either string contains a non-hex character. The IV length is not checked
	 * here, so an IV that is not 8 bytes shows up later as InvalidAlgorithmParameterException from
	 * cipher.init.
	 */
	public boolean init(String ivStr, String keyStr) {
		try {
			ivSpec = new IvParameterSpec(hexToBytes(ivStr));
			// For example, a 32-character hex key decodes to 16 bytes, which resizeBytes below
			// pads to 24.
			byte[] keyData = hexToBytes(keyStr);

			// 鍵は24byteの固定長にする（不足分は0で埋め、超過分は切り捨てる）
			byte[] tmpKey = resizeBytes(keyData, 24);
			secretKey = new SecretKeySpec(tmpKey, algorithm);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return true;
	}

	/**
	 * 16進数の文字列をbyte配列に変換します。
	 */
	private byte[] hexToBytes(String str) {

		// 16進数でないといけない
		Pattern pattern = Pattern.compile("[a-fA-F0-9]*");
		Matcher matcher = pattern.matcher(str);
		if (!matcher.matches()) {
			DebugLog.logError("Exception", "CryptManager::StringToHEX");
			throw new IllegalArgumentException("CryptManager::StringToHEX(" + str + ")");
		}

		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		// Reads the string two characters at a time and parses each pair in base 16. So "0aFF"
		// yields the bytes 0x0A and 0xFF, and an empty string yields an empty array.
		for (int i = 0; i < str.length(); i = i + 2) {
			String temp = str.substring(i, i + 2);
			byteArray.write(Integer.parseInt(temp, 16));
		}

		return byteArray.toByteArray();
	}

	/**
	 * bytes指定のサイズにして返します。
	 * @param bytes サイズを変更したい元データ
	 * @param size 保存先サイズ
	 */
	private byte[] resizeBytes(byte[] bytes, int size) {
		byte[] temp = new byte[size];
		System.arraycopy(bytes, 0, temp, 0, Math.min(bytes.length, size));
		return temp;
	}

	public byte[] encrypt(byte[] input)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
				   NoSuchAlgorithmException, BadPaddingException,
				   IllegalBlockSizeException, NoSuchPaddingException {
		return doCipher(input, Cipher.ENCRYPT_MODE);
	}

	public byte[] decrypt(byte[] input)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
					NoSuchAlgorithmException, BadPaddingException,
					IllegalBlockSizeException, NoSuchPaddingException {
		return doCipher(input, Cipher.DECRYPT_MODE);
	}

	private byte[] doCipher(byte[] input, int mode)
					throws InvalidAlgorithmParameterException, InvalidKeyException,
					NoSuchAlgorithmException, BadPaddingException,
					IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(mode, secretKey, ivSpec);
		return cipher.doFinal(input);
	}
}
