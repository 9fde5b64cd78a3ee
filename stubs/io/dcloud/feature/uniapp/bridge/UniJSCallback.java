// Stand-in for the uni-app host SDK's UniJSCallback, which no registry serves: hands a module's
// answer back to the calling app script.
package io.dcloud.feature.uniapp.bridge;

/**
 * Only invoke is declared; the SDK's UniJSCallback also has invokeAndKeepAlive for callbacks fired
 * more than once.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
