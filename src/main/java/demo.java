/*
 * Runs the HSM blockchain calls once, in sequence, and prints each result: a random value, root
 * key generation, child key derivation, signing, verification, a second signing form and a public
 * derivation. The configuration path is the first argument, or a fixed default when there is none.
 * Later steps depend on earlier ones: B4 checks the signature produced by B3, and B5 signs with
 * the first string returned by B2.
 */
import cn.torbenia.exceptions.TAException;
import cn.torbenia.hsmApi.blockChainApi.blockChainApi;
import cn.torbenia.kits.Forms;

import java.util.ArrayList;

/**
 * 加密机区块链接口测试
 */
public class demo {
    public static void main(String[] args) throws TAException {
        blockChainApi hsm = blockChainApi.getInstance(args.length > 0 ? args[0] : "D://cacipher.ini");
        // Any TAException from these calls ends main, so the steps after it do not run.
        System.out.println("blockChainApi.main,随机数：" + hsm.genRandom(100));
        ArrayList<String> b1 = hsm.B1_generateRootKey(16, "12345678123456781234567812345678", Forms.hexStringToByte("1234567890"));
        for (String a : b1){
            System.out.println("区块链生成跟密钥测试结果"+a);
        }
        ArrayList<String> B2 = hsm.B2_deriveKeyWithBlockchain(1, "xprv9s21ZrQH143K36GUxqJ4YBoWziQxFxLWwYEEm6DVzDnYYzv5i6VHG5PGGKmgnML3FEFBZzmcPTWAtu9bBe97J8EZv1NQMyiBSr2eV2nS2H7", "m/4");
        for (String a : B2){
            System.out.println("区块链派生子密钥测试结果"+a);
        }
        byte[] sig = hsm.B3_signatureWithBlockchain("xprv9uy2p2AYLrA81n3Na5B1WwE4kRv1ZXKK8ykbKMaLMi6vsNmcPaWyXL1rRg6kcEdo7ndifCzgv3wqwHda7SXpq2GkgYd7ssXEwfrxWWWnjWA", Forms.hexStringToByte("abcdef1234"), 1);
        System.out.println("区块链签名结果"+Forms.byteToHexString(sig));
        boolean ver = hsm.B4_verifyWithBlockchain("xpub68xPDXhSBDiREG7qg6i1t5AoJTkVxz3AWCgC7jywv3dukB6kw7qE58LLGwCnjX11PXtc26iYPBbgyYUFrUfZ84AFs95QiM48x9kgZ4DPWkJ", Forms.hexStringToByte("abcdef1234"),1, sig);
        System.out.println("区块链验签结果"+ver);

        // B2.get(0) throws IndexOutOfBoundsException if B2 came back as an empty list.
        byte[] B5 = hsm.B5_signatureWithBlockchain(B2.get(0),Forms.hexStringToByte("a238112980a537d01321c85c95f365ead9dc42f8f9be7d74180988ba63f2661d"),Forms.hexStringToByte("90510e294b7280bb6eb25b2203a0f8b6b1c3ab47b926e811a3c02108d2d94ddd"),Forms.hexStringToByte("df8b980ac759a4e90f3f5e009eef9f4f4b7404727d5dea1a4dc4fe3d726bea09"),Forms.hexStringToByte("fffffffffffffffffffffffffffffffebaaedce6af48a03bbfd25e8cd0364141"));
        System.out.println("B5签名结果"+Forms.byteToHexString(B5));
        ArrayList<String> B6 = hsm.B6_deriveKeyWithBlockchain(2, "xpub661MyMwAqRbcFaLx4rq4uKkFYkFSfR4NJm9qZUd7YZKXRoFEFdoXoshk7bhaA5p6mAyt3hcagzxi1bEED9ZNjSMsBaaSPB1HmrdcCCyXamC", "m/4");
        for (String a : B6){
            System.out.println("区块链派生子密钥测试结果"+a);
        }

    }


}
