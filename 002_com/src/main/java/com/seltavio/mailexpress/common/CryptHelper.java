package com.seltavio.mailexpress.common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values under a crux: AES-GCM with a key made from the crux (SHA-256) and a nonce made
 * from the label and the text (HMAC-SHA256), so the same crux, text and label always give the
 * same Base64 result, and the label is bound to it.
 */
public class CryptHelper
{
	private final SecretKeySpec key;

	public CryptHelper(final String pCrux)
	{
		try
		{
			key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(pCrux.getBytes(StandardCharsets.UTF_8)), "AES");
		}
		catch (GeneralSecurityException pE)
		{
			throw new IllegalStateException(pE);
		}
	}

	public String encrypt(final String pText, final String pLabel)
	{
		try
		{
			byte[] _label = pLabel.getBytes(StandardCharsets.UTF_8);
			byte[] _text = pText.getBytes(StandardCharsets.UTF_8);
			Mac _mac = Mac.getInstance("HmacSHA256");
			_mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
			_mac.update(_label);
			byte[] _nonce = Arrays.copyOf(_mac.doFinal(_text), 12);
			Cipher _cipher = Cipher.getInstance("AES/GCM/NoPadding");
			_cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, _nonce));
			_cipher.updateAAD(_label);
			byte[] _sealed = _cipher.doFinal(_text);
			byte[] _out = Arrays.copyOf(_nonce, _nonce.length + _sealed.length);
			System.arraycopy(_sealed, 0, _out, _nonce.length, _sealed.length);
			return Base64.getEncoder().encodeToString(_out);
		}
		catch (GeneralSecurityException pE)
		{
			throw new IllegalStateException(pE);
		}
	}
}
