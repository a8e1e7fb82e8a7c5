package com.ralvono.jmyp.aes;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4 (SMS4) in CBC mode. One instance serves one file in one direction: the chain goes on from
 * call to call, so a file encrypted in chunks decrypts in the same chunks. Only whole 16-byte
 * blocks are processed; bytes past the last whole block are copied unchanged.
 */
public class TestCBC {
	private byte[] key;
	private byte[] iv;
	private BlockCipher cipher;

	public void setKey(byte[] key) {
		this.key = key;
		cipher = null;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
		cipher = null;
	}

	public byte[] sms4_encrypt(byte[] in) {
		return process(true, in);
	}

	public byte[] sms4_decrypt(byte[] in) {
		return process(false, in);
	}

	private byte[] process(boolean encrypt, byte[] in) {
		if (cipher == null) {
			cipher = CBCBlockCipher.newInstance(new SM4Engine());
			cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		}
		byte[] out = in.clone();
		for (int i = 0; i + 16 <= in.length; i += 16) {
			cipher.processBlock(in, i, out, i);
		}
		return out;
	}
}
