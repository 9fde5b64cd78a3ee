// Stand-in for the uni-app host SDK's UniModule, which no registry serves: the base class of a
// plug-in module that the uni-app runtime creates. ScapModule uses none of its members.
package io.dcloud.feature.uniapp.common;

/**
 * The body is empty; the SDK class carries mUniSDKInstance and activity hooks such as
 * onActivityResult, which this stub lacks.
 */
public class UniModule {
}
