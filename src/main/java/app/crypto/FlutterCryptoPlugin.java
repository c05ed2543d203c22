/*
 * Exposes the crypto helpers to Flutter over a method channel: attaching to the engine creates the
 * channel and registers this object as its handler, and each incoming call is routed by method
 * name to a static helper whose return value goes back through result.success. Digest calls take
 * one bare argument, a string, a file path or a byte array, while the AES, HMAC and RSA calls take
 * a map holding content, password or key, and hex. Helpers report failures as null or an empty
 * string, which reach Dart as ordinary successful results.
 */
package app.crypto;

import java.io.File;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterCryptoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public MethodChannel methodChannel;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one used on the Dart side, or no calls arrive here.
        methodChannel = new MethodChannel( flutterPluginBinding.getBinaryMessenger(), "com.example.util/crypto" );
        methodChannel.setMethodCallHandler( this );
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Assumes onAttachedToEngine ran first; only the handler is cleared, the field keeps the
        // channel.
        methodChannel.setMethodCallHandler( null );
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        String method = methodCall.method;

        if(method.equals("md5String")){
            // arguments is cast directly, so the Dart side must pass a plain String here, not a
            // map.
            String content = (String) methodCall.arguments;
            result.success(DigestUtil.md5String(content));
        }

        else if("md5File".equals(method)){
            String content = (String) methodCall.arguments;
            // The argument is a filesystem path; a missing file makes md5File return an empty
            // string.
            File file = new File(content);
            result.success(DigestUtil.md5File(file));
        }

        else if("md5Byte".equals(method)){
            byte content[] = (byte[]) methodCall.arguments;
            result.success(DigestUtil.md5Bytes(content));
        }

        else if("sha256String".equals(method)){
            String content = (String) methodCall.arguments;
            result.success(Sha256Util.sha256String(content));
        }

        else if("sha256File".equals(method)){
            String content = (String) methodCall.arguments;
            File file = new File(content);
            result.success(Sha256Util.sha256File(file));
        }

        else if("aesEncrypt".equals(method)){
            String content = methodCall.argument("content");
            String password = methodCall.argument("password");
            // hex is unboxed into the helper's primitive boolean parameter, so the map must
            // contain it.
            Boolean hex = methodCall.argument("hex");

            result.success(AesCipher.aesEncrypt(content, password, hex));
        }

        else if("aesDecrypt".equals(method)){
            String content = methodCall.argument("content");
            String password = methodCall.argument("password");
            Boolean hex = methodCall.argument("hex");

            result.success(AesCipher.aesDecrypt(content, password, hex));
        }

        else if("macsha256".equals(method)){
            String content = methodCall.argument("content");
            String password = methodCall.argument("password");
            Boolean hex = methodCall.argument("hex");

            result.success(Sha256Util.hmacSha256(content, password, hex));
        }

        else if("rsaEncrypt".equals(method)){
            String content = methodCall.argument("content");
            String key = methodCall.argument("key");
            Boolean hex = methodCall.argument("hex");

            result.success(RsaCipher.rsaEncrypt(content, key, hex));
        }

        else if("rsaDecrypt".equals(method)){
            String content = methodCall.argument("content");
            String key = methodCall.argument("key");
            Boolean hex = methodCall.argument("hex");

            result.success(RsaCipher.rsaDecrypt(content, key, hex));
        }
    }
}
