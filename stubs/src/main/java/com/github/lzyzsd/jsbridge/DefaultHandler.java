/* Stand-in for JsBridge's DefaultHandler: takes page messages sent without a handler name and acknowledges them. */
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            // It answers with an empty string, whereas JsBridge's DefaultHandler answers with a
            // fixed text.
            function.onCallBack("");
        }
    }
}
