/*
 * Derives an AES key, an IV and a starting counter from three password strings, each being the
 * first 16 bytes of a SHA-1 digest. It then XORs data in place with a keystream made by encrypting
 * successive counter values through the cipher's running CBC state, so one call both encrypts and
 * decrypts.
 */
package ru.drarilix.communication;

import android.content.Context;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCtrStream
{
	byte[] counter = new byte[16];
	byte[] keystream;
	int position = 0;

	Cipher cipher = null;
	
	public void init(Context context, String encPsw, String encPsw2, String encPsw3)
	{
		try {
	        cipher = Cipher.getInstance("AES/CBC/NoPadding");
			SecretKeySpec AESSecretKeySpec;
			IvParameterSpec AESIvParameterSpec;
		    
			MessageDigest sha;
			
			sha = MessageDigest.getInstance("SHA1");
		    sha.update(encPsw.getBytes("UTF-8"));
		    
		    byte[] secretKey = sha.digest();
		    byte[] secretKey16 = new byte[16];
			
			for (int i = 0; i < 16; i++)
			    secretKey16[i] = secretKey[i];
			
			AESSecretKeySpec = new SecretKeySpec(secretKey16, "AES");

			sha.reset();
		    sha.update(encPsw2.getBytes("UTF-8"));
		    byte[] IV = sha.digest();
		    
			for (int i = 0; i < 16; i++)
			    secretKey16[i] = IV[i];
			
			AESIvParameterSpec = new IvParameterSpec(secretKey16);
			
		    cipher.init(Cipher.ENCRYPT_MODE, AESSecretKeySpec, AESIvParameterSpec);
		    
			sha.reset();
		    sha.update(encPsw3.getBytes("UTF-8"));
		    byte[] counterRes = sha.digest();
		    
		    for (int i = 0; i < 16; i++)
		    	counter[i] = counterRes[i];
			
		} catch (Exception e) {
			Assert.logError(e);
			
			return;
		}
		
		nextKeystreamBlock();
	}
	
	public void xorBytes(byte[] bytes, int start, int count)
	{
		for (int i = 0; i < count; i++) {
			// Refills only after all 16 bytes of the current block are used; position persists
			// between calls, so a stream may be processed in pieces.
			if (position == 16) {
				position = 0;
				nextKeystreamBlock();
			}
			
			bytes[start] = (byte)(bytes[start] ^ keystream[position++]);
			start++;
		}
	}

	public void applyXor(byte[] bytes, int start, int count)
	{
		xorBytes(bytes, start, count);
	}

	/**
	 * Increments the counter as a 128-bit big-endian number, carrying left while a byte wraps to
	 * zero (e.g. ..00 FF becomes ..01 00), then encrypts it into the next 16-byte block.
	 */
	void nextKeystreamBlock()
	{
		for (int i = 15; i >= 0; i--) {
			counter[i]++;
			
			if (counter[i] != 0)
				break;
		}
		
		byte[] rem = cipher.update(counter);
		
		keystream = rem;
		position = 0;
	}
}
