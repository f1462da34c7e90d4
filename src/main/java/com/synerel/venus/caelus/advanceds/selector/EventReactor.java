/*
 * Declares event registration and notification against route metadata.
 */
package com.synerel.venus.caelus.advanceds.selector;

import com.synerel.venus.caelus.advanceds.route.RouteMeta;

public interface EventReactor {

    void RegistEvent(Object event);

    void notify(RouteMeta meta, String iam);
}
