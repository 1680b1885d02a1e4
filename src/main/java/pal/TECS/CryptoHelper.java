/*
 * Encrypts and decrypts strings with AES-GCM, using a key made by hashing the shared text. Every
 * call builds a fresh Cipher through cipher(), which reads the IV from the front of a byte array.
 * Encryption draws a new random IV each time, so the same text never encrypts the same way twice.
 * Decryption splits the decoded bytes back into that IV and the sealed part. The list-of-lists
 * methods run the single-string operation over every element through eachItem.
 */
package pal.TECS;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES-GCM under the SHA-256 of the shared key; ciphertext is Base64 of IV and sealed text.
public class CryptoHelper
{
	/**
	 * This value is both the length of the random IV and the offset where the sealed bytes start
	 * in decoded ciphertext.
	 */
	private static final int IV_BYTES = 12;
	private final SecretKeySpec aesKey;
	private final SecureRandom random = new SecureRandom();

	public CryptoHelper(String key)
	{
		try
		{
			// SHA-256 always yields 32 bytes, so any shared text of any length becomes an AES-256
			// key.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			aesKey = new SecretKeySpec(hash, "AES");
		} catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String EncryptText(String text)
	{
		if (text == null)
		{
			return null;
		}
		byte[] iv = new byte[IV_BYTES];
		random.nextBytes(iv);
		try
		{
			// GCM appends a 16-byte tag (128 bits, set in cipher), so "hi" seals to 2 + 16 = 18
			// bytes, giving 12 + 18 = 30 bytes in all, or 40 Base64 characters.
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_BYTES + sealed.length).put(iv).put(sealed).array());
		} catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// Text this key did not encrypt (another key's, say) is returned as it came.
	public String DecryptText(String text)
	{
		if (text == null)
		{
			return null;
		}
		try
		{
			byte[] all = Base64.getDecoder().decode(text);
			// A wrong key or altered bytes fail the tag check with a GeneralSecurityException. Bad
			// Base64, or input shorter than IV_BYTES, raises IllegalArgumentException. Both land
			// in the catch below.
			byte[] plain = cipher(Cipher.DECRYPT_MODE, all).doFinal(all, IV_BYTES, all.length - IV_BYTES);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e)
		{
			return text;
		}
	}

	public List<List<String>> EncryptTextListOfList(List<List<String>> lists)
	{
		return eachItem(lists, this::EncryptText);
	}

	public List<List<String>> DecryptTextListOfList(List<List<String>> lists)
	{
		return eachItem(lists, this::DecryptText);
	}

	private static List<List<String>> eachItem(List<List<String>> lists, UnaryOperator<String> change)
	{
		// New lists are built and the input is left untouched; a null outer list stays null.
		return lists == null ? null : lists.stream().map(list -> list.stream().map(change).collect(Collectors.toList())).collect(Collectors.toList());
	}

	// The IV is the first IV_BYTES of ivSource.
	private Cipher cipher(int mode, byte[] ivSource) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, aesKey, new GCMParameterSpec(128, ivSource, 0, IV_BYTES));
		return cipher;
	}
}
