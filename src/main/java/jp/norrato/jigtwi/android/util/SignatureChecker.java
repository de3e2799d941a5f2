/*
 * Checks once whether the running package is signed with one expected certificate, comparing each
 * signature's character form with a fixed string. The answer is cached in a static field, so later
 * calls return it without touching the PackageManager or the context.
 */
package jp.norrato.jigtwi.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public final class SignatureChecker {
    // -1: not checked yet, 0: signature matched, 1: checked and not matched
    private static int signatureVerified = -1;

    /**
     * The state is set to 1 before the comparison loop, so a mismatch, like a missing package, is
     * cached and never rechecked. Only a match moves the state to 0.
     */
    public static boolean isSignatureValid(Context context) {
        if (signatureVerified == -1) {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                signatureVerified = 1;
                return false;
            }
            signatureVerified = 1;
            final String EXPECTED_SIGNATURE = "308201e53082014ea00302010202044f8fa01d300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3132303431393035313832315a170d3432303431323035313832315a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d003081890281810084d0ad49a4b8f6c6b900713603873f45232671650a594e9bfeb584c99941f6e0adc65513091f7a91689c64b715931f6b466dd51e53294488a6694c41c1c5b685b9a104a7a8925118495d82954e3d28f188e6181cfa0320c0cd6865ed873f1f7ad159143fbfca4f222b672c251be92a7d0ab91f6a7795d1aa606842cd2a9d792d0203010001300d06092a864886f70d01010505000381810080784dfc93e396b1b485836aed6be409e0bb1fdd9b19381862d99293b55fc80b5c1820bb45ab0ced63bae4ac04e2d5e40ad16bfbae1e41521754514baa3431fdc225f147e88e9a45512095474f900115ec2f5d426fc4b63afa053c70410d135f443697d81bd58aa154ace38cc7ce9725bd941d2934c7144a67c34b2599f76500";
            // When the package carries several signatures, a single match is enough.
            for (Signature signature : packageInfo.signatures) {
                if (signature.toCharsString().equals(EXPECTED_SIGNATURE)) {
                    signatureVerified = 0;
                    break;
                }
            }
        }
        return signatureVerified == 0;
    }
}
