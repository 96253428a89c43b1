// Stand-in for the container framework's Crypto: SM3 and SM4 from bouncycastle.
package pridalia.ubsi.common;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public class Crypto {
	public static byte[] sm3Digest(byte[] data) {
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	// ECB: the block cipher used on its own, with PKCS#7 padding (the default of PaddedBufferedBlockCipher).
	public static byte[] sm4EncryptEcb(byte[] data, byte[] key) throws Exception {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
		cipher.init(true, new KeyParameter(key));
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int n = cipher.processBytes(data, 0, data.length, out, 0);
		cipher.doFinal(out, n);
		return out;
	}
}
