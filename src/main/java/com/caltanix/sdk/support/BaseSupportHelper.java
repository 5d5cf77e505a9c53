package com.caltanix.sdk.support;

import com.caltanix.sdk.BaseModule;

/**
 * Base of the support helpers ({@code com.caltanix.sdk.support.<name>.CG<Name>Helper}: rating,
 * robot, smarthelp, ...). Each is a singleton with a static {@code getInstance()} that CGSupport
 * finds by reflection; CGSupport hands it its config block through {@link #initialize} and then
 * forwards the module hooks, all of which default to no-ops in {@link BaseModule}.
 */
public abstract class BaseSupportHelper extends BaseModule {
}
